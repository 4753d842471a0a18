package com.pelnotec.rt;

import com.pelnotec.rt.metric.FlowMetric;
import com.pelnotec.rt.metric.Metric;
import com.pelnotec.rt.metric.MetricSelector;
import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.AgentId;
import com.pelnotec.rt.Records.MacAddress;
import com.pelnotec.rt.NodeInfo;
import com.pelnotec.rt.topology.Topology;
import com.pelnotec.rt.topology.TopologySpec;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Decodes sFlow datagrams and tabulates recent metrics.
 */
public final class SflowCounterDecoder {

    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");
    /**
     * Any value other than "yes", ignoring case, turns this off, and the default is on.
     */
    static final boolean dsEntityToPort = "yes".equalsIgnoreCase(Main.property("sflow.dsentitytoport", "yes"));

    public static final float LOAD_FACTOR = 0.75f;
    // capacity multiplier that keeps a map below its load factor
    public static final double CEIL_FACTOR = Math.ceil(100.0 / LOAD_FACTOR) / 100.0;
    /**
     * CEIL_FACTOR is ceil(133.33)/100 = 1.34, so capacityFor(100) = 134, and 134 * 0.75 = 100.5
     * keeps 100 entries below the resize threshold.
     */
    public static int capacityFor(int mapSize) {
        return (int)Math.ceil(mapSize * CEIL_FACTOR);
    }

    public static final String METRIC_PREFIX = "sflow_";

    private static final String[] PROTOCOL_NAMES = {"OTHER", "ASCII", "BINARY"};
    private static final String[] HTTP_METHODS = {"OTHER","OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "CONNECT"};
    private static final String[] OS_NAMES = {"unknown","other","linux","windows","darwin","hpux","aix","dragonfly","freebsd","netbsd","openbsd","osf","solaris","java"};
    private static final Pattern NAMED_UID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid>[0-9a-f]{12})$");
    private static final String[] DOMAIN_STATES = {"nostate","running","blocked","paused","shutdown","shutoff","crashed","pmsuspended"};


    /**
     * The map is shared across worker threads, and per-agent state is guarded by synchronizing on
     * the Agent itself.
     */
    private static final Map<AgentAddress,Agent> agents = new ConcurrentHashMap<>(500, LOAD_FACTOR, SFlowForwarder.WORKERS);

    public static int agentCount() {
        return agents.size();
    }

    public static AgentInfo getAgent(AgentAddress address) {
        return agents.get(address);
    }

    private static final LongAdder datagramCounter = new LongAdder();

    public static long getDatagramCount() {
        return datagramCounter.sum();
    }

    private static final LongAdder eventCounter = new LongAdder();

    public static long getEventCount() {
        return eventCounter.sum();
    }

    private static final LongAdder decodeCount = new LongAdder();

    public static long getDecodeCount() {
        return decodeCount.sum();
    }

    private static final LongAdder errorCounter = new LongAdder();

    public static long getErrorCount() {
        return errorCounter.sum();
    }

    /**
     * The property is in seconds and is stored in milliseconds, so the default 600 gives 600000.
     */
    public static final long STALE_AGE_MS = 1000L * Main.intProperty("stale.age", 600, LOG);

    static final int MAX_SEQNO_DELTA = Main.intProperty("seqno.maxdelta", 20, LOG);
    static final int MAX_OUT_OF_ORDER = Main.intProperty("seqno.maxoutoforder", 2, LOG);
    static final Integer ONE = 1;

    public static final char NAME_SEPARATOR = '.';
    public static final String SCOPE_ALL = "ALL";
    public static final String TOPOLOGY_TYPE = "TOPOLOGY";
    public static final String EDGE_TYPE = "EDGE";
    public static final String SCOPE_CORE = "CORE";
    public static final String AGGREGATE_SUM = "SUM";
    public static final String AGGREGATE_AVG = "AVG";
    public static final String UNKNOWN_VALUE = "unknown";
    public static final String INTERNAL_VALUE = "internal";
    public static final String DISCARD_VALUE = "discard";
    public static final String MULTIPLE_VALUE = "multiple";
    public static final String INGRESS = "ingress";
    public static final String EGRESS = "egress";
    public static final String BIDIRECTIONAL = "bidirectional";

    static final int MAX_ENTRIES = 100000;


    public static TopologySpec parseScopeSpec(String spec) {
        // parse a spec of the form SCOPE:path:match1:match2...
        String [] parts = spec.split(":");
        if(parts.length < 3) return null;
        String type = parts[0];
        // SCOPE_ALL and any other keyword are not specs and yield null, so the caller falls back
        // to treating the raw scope string as the scope.
        if(!TOPOLOGY_TYPE.equals(type) && !EDGE_TYPE.equals(type) && !SCOPE_CORE.equals(type)) return null;
        String path = parts[1];
        Set<String> matches = new HashSet<>();
        for(int i = 2; i < parts.length; i++) matches.add(parts[i]);
        return new TopologySpec(type, path, matches);
    }
 
    public static final String VERSION = "2.1";
    public static final String VERSION_2_PREFIX = "2.";
    public static final String VERSION_3_PREFIX = "3.";
    public static final String HOST_PARENT_KEY = "host_parent";
    public static final String HOST_NAME = "host_name";
    public static final String MACHINE_TYPE_KEY = "machine_type";
    public static final String OS_NAME_KEY = "os_name";
    public static final String UUID_KEY = "uuid";
    public static final String OS_RELEASE_KEY = "os_release";
    public static final String VIRTUAL_HOST_NAME = "vir_host_name";
    public static final String VIR_MACHINE_TYPE_KEY = "vir_machine_type";
    public static final String VIRTUAL_OS_NAME = "vir_os_name";
    public static final String VIRTUAL_UUID = "vir_uuid";
    public static final String VIR_OS_RELEASE_KEY = "vir_os_release";
    static final int DEFAULT_SIZE = 512;

    public static long nowMillis() {
        // This is a monotonic clock in milliseconds with an arbitrary origin, so only differences
        // between two readings are meaningful.
        return System.nanoTime() / 1000000L;
    }    

    static long clockOffsetMillis() {
        // clock time 0 = now in wallclock time (milliseconds)
        return System.currentTimeMillis() - nowMillis();
    }

    public static long toWallClock(long clock_time) {
        // convert monotonic millisecond timestamp into wall-clock time
        return clock_time + clockOffsetMillis();
    }

    static String formatBinary(int val, int len) {
        // OR-ing in 0x10000 makes a 17-character binary string, and the substring keeps the last
        // len bits with leading zeros, e.g. val=5, len=4 gives "0101". This assumes val fits in 16
        // bits and len is 0 to 16.
        return Integer.toBinaryString(0x10000 | val).substring(17 - len);
    }

    static long unsignedInt(int u) {
        return ((long)u & 0xFFFFFFFFL);
     }

    static int unsignedShort(short u) {
        return ((int)u & 0xFFFF);
    }

    static int unsignedByte(byte b) {
        return ((int)b & 0xFF);
    }

    static int getTopByte(int val) {
        return val >>> 24;
    }

    static int lower24Bits(int val) {
        return val & 0xFFFFFF;
    }
    
    static String formatPair(int high, int low)
    {
        // A zero high part is omitted, e.g. formatPackedVersion(0x01000002) gives "1.2" while
        // 0x00000005 gives "5".
        return high == 0 ? Long.toString(unsignedInt(low))
                        : Long.toString(unsignedInt(high)) + "." + Long.toString(unsignedInt(low));
    }

    static String formatPackedVersion(int v)
    {
        // high 8 bits "." low 24 bits
        return formatPair(getTopByte(v), lower24Bits(v));
    }

    static String joinDotted(String head, String tail)
    {
        return head + "." + tail;
    }

    /**
     * @return number of filler bytes at end of opaque data, must be between 0 and 3
     */
    static int paddingLength(int length)
    {
        // input values 0,1,2,3 return 0,3,2,1 respectively
        return (4 - length) & 3;
    }

    static byte[] readPaddedBytes(ByteBuffer buf, int cnt)
    {
        byte[] buff = new byte[cnt];
        // This throws BufferUnderflowException if fewer than cnt bytes remain, and the padding
        // skip then throws if it would move past the limit. For example, cnt=5 consumes 8 bytes.
        buf.get(buff);
        // skip space used for padding
        buf.position(buf.position() + ((4 - cnt) & 3));
        return buff;
    }

    static MacAddress readSampleHeader(ByteBuffer buf)
    {
        MacAddress df = new MacAddress(buf);
        // The two reserved bytes after the header are skipped so the buffer is left at the next
        // field.
        buf.position(buf.position() + 2); // reserved
        return df;
    }

    static void refreshAgentMappings() {
        Map<String,FlowRegistry> interfaceFlows = new HashMap<>();
        for(Map.Entry<String, FlowRegistry> item : FlowRegistry.entries().entrySet()) {
            String key = item.getKey();
            FlowRegistry v = item.getValue();
            // Entries are skipped unless they are enabled and not disabled. EDGE entries only get
            // a last-seen timestamp, and every other kind is pushed to each agent below.
            if(!v.isEnabled() || v.isDisabled()) continue;
            if(FlowRegistry.MetricKind.EDGE == v.getKind()) {
                v.setLastSeen(key, nowMillis());
            } else {
                interfaceFlows.put(key, v);
            }
        }
        // With nothing to push there is no need to walk or lock any agent.
        if(interfaceFlows.isEmpty()) return;
        for(Map.Entry<AgentAddress, Agent> entry : agents.entrySet()) {
            AgentAddress addr = entry.getKey();
            Agent agent = entry.getValue();
            synchronized(agent) {
                long ctime = nowMillis();
                // AGENT-kind flows are kept per agent under the default datasource, while other
                // kinds are kept per datasource in flowsByGroup.
                for(Map.Entry<String, FlowRegistry> flowEntry : interfaceFlows.entrySet()) {
                    if(FlowRegistry.MetricKind.AGENT == flowEntry.getValue().getKind()) {
                        FlowMetric ifaceFlow = agent.flowStates.get(flowEntry.getKey());
                        if(ifaceFlow != null) {
                            ifaceFlow.update(flowEntry.getValue(), flowEntry.getKey(), addr, FlowRegistry.DEFAULT_DATASOURCE, ctime);
                        }
                    } else {
                        Map<String,Metric> flowGroup = agent.flowsByGroup.get(flowEntry.getKey());
                        if(flowGroup == null) continue;
                        for(Map.Entry<String, Metric> groupEntry : flowGroup.entrySet()) {
                            if(groupEntry.getValue() instanceof FlowMetric) {
                                FlowMetric ifaceFlow = (FlowMetric) groupEntry.getValue();
                                ifaceFlow.update(flowEntry.getValue(), flowEntry.getKey(), addr, groupEntry.getKey(), ctime);
                            }
                        }
                    }         
                }
            }
        }
    }           

    /**
     * The property is in seconds, so the default 60 gives 60000 ms.
     */
    static final long SWEEP_INTERVAL_MS = 1000L * Main.longProperty("stale.sweep", 60L, LOG);

    public static final int BATCH_SIZE = 100;

    static void removeStaleAgents(long ctime) {
        agents.entrySet().removeIf(entry -> {
            boolean stale = entry.getValue().isStale(ctime);
            if(stale && LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE,"removed agent {0}", entry.getKey().toString());
            return stale;
        });
    }

    static void removeSourceFromAgents(String flow, FlowRegistry flowObj) {
        List<FlowKey> tokens = FlowKey.forFlow(flow);
        for(Agent agent : agents.values()) {
            synchronized(agent) {
                // AGENT-kind flows live in flowStates and the window, while other kinds live in
                // groups and per-datasource path state. ingressSide selects notification sources
                // rather than flow sources.
                if(FlowRegistry.MetricKind.AGENT == flowObj.kind) {
                    agent.flowStates.remove(flow);
                    // forFlow may return null or an empty list, and in that case only the flow
                    // itself is removed.
                    if(tokens != null && !tokens.isEmpty()) {
                        for(FlowKey t : tokens) agent.window.remove(t);
                    }
                } else {
                    agent.removeGroup(flow);
                    if(tokens != null && !tokens.isEmpty()) {
                        for(AgentState state : agent.flowsByIndex.values()) {
                            for(EsrPathState flowMap : flowObj.ingressSide
                                    ? state.notificationSources.values() : state.flowSources.values()) {
                                for(FlowKey s : tokens) flowMap.remove(s);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void notifyAgents(Topology h) {
        for(Map.Entry<AgentAddress, Agent> entry : agents.entrySet()) {
            AgentAddress addr = entry.getKey();
            Agent agent = entry.getValue();
            if(h.matchesAgent(addr, agent)) {
                agent.exportIfNames(h, addr);
            }
        }
    }    

    /**
     * Lookup order is the topology node name for this port, then the first name the topology lists
     * for the address, then the agent's own sysName. inputSide true skips the topology, and the
     * result is null when nothing is known.
     */
    public static String resolveAgentName(AgentAddress address, String ifIndex, boolean inputSide) {
        if(!inputSide) {
            Topology h = Topology.current();
            if(h != null) {
                NodeInfo n = h.lookupNode(address, ifIndex);
                if(n != null && n.getNodeName() != null) {
                    return n.getNodeName();
                }
                Set<String> nodeNames = h.nodeNames(address);
                if(!nodeNames.isEmpty()) {
                    return nodeNames.iterator().next();
                }
            }
        }
        Agent agent = agents.get(address);
        if(agent != null) {
            return agent.getSysName();
        }
        return null;
    }

    public static String getAgentValue(AgentAddress address, String ifIndex) {
        return resolveAgentName(address, ifIndex, false);
    }

    /**
     * Same lookup order as resolveAgentName but for port names, with no fallback to the topology's
     * node-name set.
     */
    public static String lookupAgentValue(AgentAddress address, String ifIndex, boolean inputSide) {
        if(!inputSide) {
            Topology h = Topology.current();
            if(h != null) {
                NodeInfo n = h.lookupNode(address, ifIndex);
                if(n != null && n.getPortName() != null) {
                    return n.getPortName();
                }
            }
        }
        Agent agent = agents.get(address);
        if(agent == null) return null;
        return agent.getIfName(ifIndex);
    }

    public static String getAgentValueDefault(AgentAddress address, String ifIndex) {
        return lookupAgentValue(address, ifIndex, false);
    }

    public static Map<String, Map<String, Object>> summarizeAgents(Set<AgentAddress> selected) {
        // A null selection means every known agent. Addresses without an agent are skipped and get
        // no entry.
        Set<AgentAddress> selectedAgents = selected != null ? selected : agents.keySet();
        Map<String, Map<String, Object>> result = new HashMap<>(capacityFor(selectedAgents.size()));
        for(AgentAddress address : selectedAgents) {
            Agent agent = agents.get(address);
            if(agent == null) continue;
            Map<String, Object> metrics = new HashMap<>(36);
            long sFlowDatagramsReceived = 0;
            int sFlowDatagramsLost = 0;
            int sFlowDatagramsDuplicates = 0;
            int sFlowDatagramsOutOfOrder = 0;
            int sFlowDatagramsReset = 0;
            long sFlowUptime = -1;
            Set<String> sourceSet = new HashSet<>();
            int sFlowCounterDatasources = 0;
            long sFlowCounterSamples = 0;
            int sFlowCounterLostSamples = 0;
            int sFlowCounterDuplicateSamples = 0;
            int sFlowCounterOutOfOrderSamples = 0;
            int sFlowFlowDatasources = 0;
            long sFlowFlowSamples = 0;
            int sFlowFlowLostSamples = 0;
            int sFlowFlowDuplicateSamples = 0;
            int sFlowFlowOutOfOrderSamples = 0;
            int sFlowFlowDrops = 0;
            int sFlowNotificationDatasources = 0;
            long sFlowNotificationSamples = 0;
            int sFlowNotificationLostSamples = 0;
            int sFlowNotificationDuplicateSamples = 0;
            int sFlowNotificationOutOfOrderSamples = 0;
            int sFlowNotificationDrops = 0;
            long firstSeen = 0;
            long lastSeen = 0;
            // Totals are summed over every entry in flowsByIndex while the agent is locked. The
            // result map is built after the lock is released.
            synchronized(agent) {
                firstSeen = agent.getStartTime();
                lastSeen = agent.getLastUpdate();
                for(AgentState s : agent.flowsByIndex.values()) {
                    sFlowDatagramsReceived += s.getDatagramsReceived();
                    sFlowDatagramsLost += s.getDatagramsLost();
                    sFlowDatagramsDuplicates += s.getDatagramsDuplicates();
                    sFlowDatagramsOutOfOrder += s.getDatagramsOutOfOrder();
                    sFlowDatagramsReset += s.getDatagramsReset();
                    // Uptime is read as unsigned 32-bit, and the value stays -1 when the agent has
                    // no state entries.
                    sFlowUptime = Math.max(unsignedInt(s.getUptime()), sFlowUptime);
                    InetAddress src = s.getSourceAddress();
                    if(src != null) sourceSet.add(AgentId.format(src));
                    sFlowCounterDatasources += s.counterSources.size();
                    for(CounterDatasource ds : s.counterSources.values()) {
                        sFlowCounterSamples += ds.getSamples();
                        sFlowCounterLostSamples += ds.getLostSamples();
                        sFlowCounterDuplicateSamples += ds.getDuplicateSamples();
                        sFlowCounterOutOfOrderSamples += ds.getOutOfOrderSamples();
                    }
                    sFlowFlowDatasources += s.flowSources.size();
                    for(EsrPathState dss : s.flowSources.values()) {
                        sFlowFlowSamples += dss.getSamples();
                        sFlowFlowLostSamples += dss.getLostSamples();
                        sFlowFlowDuplicateSamples += dss.getDuplicateSamples();
                        sFlowFlowOutOfOrderSamples += dss.getOutOfOrderSamples();
                        sFlowFlowDrops += dss.getDrops();
                    }
                    sFlowNotificationDatasources += s.notificationSources.size();
                    for(EsrPathState dn : s.notificationSources.values()) {
                        sFlowNotificationSamples += dn.getSamples();
                        sFlowNotificationLostSamples += dn.getLostSamples();
                        sFlowNotificationDuplicateSamples += dn.getDuplicateSamples();
                        sFlowNotificationOutOfOrderSamples += dn.getOutOfOrderSamples();
                        sFlowNotificationDrops += dn.getDrops();
                    }
                }
            }
            long ctime = nowMillis();
            metrics.put("uptime", sFlowUptime);
            // firstSeen and lastSeen are reported as ages in milliseconds before now, not as
            // timestamps.
            metrics.put("firstSeen", ctime - firstSeen); // offset in ms
            metrics.put("lastSeen", ctime - lastSeen); // offset in ms
            metrics.put("sFlowDatagramsReceived", sFlowDatagramsReceived);
            metrics.put("sFlowDatagramsLost", sFlowDatagramsLost);
            metrics.put("sFlowDatagramsDuplicates", sFlowDatagramsDuplicates);
            metrics.put("sFlowDatagramsOutOfOrder", sFlowDatagramsOutOfOrder);
            metrics.put("sFlowDatagramsReset", sFlowDatagramsReset);
            // The source list is added only when at least one state has a source address.
            if(!sourceSet.isEmpty()) {
                metrics.put("sFlowDatagramSource", new ArrayList<>(sourceSet));
            }
            metrics.put("sFlowCounterDatasources", sFlowCounterDatasources);
            metrics.put("sFlowCounterSamples", sFlowCounterSamples);
            metrics.put("sFlowCounterLostSamples", sFlowCounterLostSamples);
            metrics.put("sFlowCounterDuplicateSamples", sFlowCounterDuplicateSamples);
            metrics.put("sFlowCounterOutOfOrderSamples", sFlowCounterOutOfOrderSamples);
            metrics.put("sFlowFlowDatasources", sFlowFlowDatasources);
            metrics.put("sFlowFlowSamples", sFlowFlowSamples);
            metrics.put("sFlowFlowLostSamples", sFlowFlowLostSamples);
            metrics.put("sFlowFlowDuplicateSamples", sFlowFlowDuplicateSamples);
            metrics.put("sFlowFlowOutOfOrderSamples", sFlowFlowOutOfOrderSamples);
            metrics.put("sFlowFlowDrops", sFlowFlowDrops);
            metrics.put("sFlowNotificationDatasources", sFlowNotificationDatasources);
            metrics.put("sFlowNotificationSamples", sFlowNotificationSamples);
            metrics.put("sFlowNotificationLostSamples", sFlowNotificationLostSamples);
            metrics.put("sFlowNotificationDuplicateSamples", sFlowNotificationDuplicateSamples);
            metrics.put("sFlowNotificationOutOfOrderSamples", sFlowNotificationOutOfOrderSamples);
            metrics.put("sFlowNotificationDrops", sFlowNotificationDrops);
            result.put(address.toString(), metrics);
        }
        return result;
    }

    /**
     * For each flow name this finds the newest lastUpdate across all agents and datasources and
     * reports it as an age. For example, updates at 1000 and 1500 read at 2000 give 500.
     */
    public static Map<String,Long> getFlowAges() {
        Map<String,Long> flows = new HashMap<>(256);
        for(Agent agent : agents.values()) {
            synchronized(agent) {
                for(Map.Entry<String, Map<String, Metric>> flowEntry : agent.flowsByGroup.entrySet()) {
                    for(Map.Entry<String, Metric> nameEntry : flowEntry.getValue().entrySet()) {
                        Long old = flows.get(flowEntry.getKey());
                        if(old != null) {
                            flows.put(flowEntry.getKey(), Math.max(nameEntry.getValue().lastUpdate, old));
                        } else {
                            flows.put(flowEntry.getKey(), nameEntry.getValue().lastUpdate);
                        }
                    }
                }
            }
        }
        // Convert to elapsed time
        long ctime = nowMillis();
        flows.replaceAll((n, v) -> ctime - v);
        return flows;
    }

    /**
     * A null, unparseable or unknown address gives an empty map. Keys join the inner datasource
     * key and the group key with a dot, and metrics whose value is null are left out.
     */
    public static Map<String, Object> getAgentMetrics(String agentIP) {
        Map<String, Object> result = new HashMap<>(1024);
        if(agentIP == null) return result;
        AgentId address = AgentId.parse(agentIP);
        if(address == null) return result;
        Agent agent = agents.get(address);
        if(agent == null) return result;
        synchronized(agent) {
            long ctime = nowMillis();
            for(Map.Entry<String, Map<String, Metric>> flowEntry : agent.flowsByGroup.entrySet()) {
                for(Map.Entry<String, Metric> nameEntry : flowEntry.getValue().entrySet()) {
                    Object metrics = nameEntry.getValue().getValue(ctime);
                    if(metrics == null) continue;
                    String name = joinDotted(nameEntry.getKey(), flowEntry.getKey());
                    result.put(name, metrics);
                }
            }
        }
        return result;
    }

    /**
     * topoSpec may be null, e.g. for a bare "EDGE" scope, and then the scope string itself selects
     * the case.
     */
    private static Set<AgentAddress> selectAgents(String scope, Topology h, TopologySpec topoSpec) {
        // Expand a SCOPE keyword, or a comma/semicolon-delimited list of agent addresses,
        // into the matching set of agents.
        String normalizedScope = topoSpec != null ? topoSpec.getType() : scope;
        Set<AgentAddress> selectedAgents;
        // The scope must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (normalizedScope) {
            case SCOPE_ALL:
                // This is the live key view of the concurrent map, not a copy, so agents added or
                // removed during iteration may or may not be seen.
                selectedAgents = agents.keySet();
                break;
            case TOPOLOGY_TYPE:
            case EDGE_TYPE:
            case SCOPE_CORE:
                if(h != null) {
                    selectedAgents = new HashSet<>(capacityFor(agents.size()));
                    for(Map.Entry<AgentAddress, Agent> agentEntry : agents.entrySet()) {
                        if(h.matchesAgentSpec(agentEntry.getKey(), agentEntry.getValue(), topoSpec)) {
                            selectedAgents.add(agentEntry.getKey());
                        }
                    }
                } else {
                    selectedAgents = Collections.emptySet();
                }
                break;
            default:
                // Entries that do not parse as an address are dropped, so an unparseable list
                // gives an empty set rather than an error.
                String[] agentNames = normalizedScope.split("[,;]");
                selectedAgents = new HashSet<>(capacityFor(agentNames.length));
                for(String agentName : agentNames) {
                    AgentId addr = AgentId.parse(agentName);
                    if(addr != null) selectedAgents.add(addr);
                }
                break;
        }
        return selectedAgents;
    }

    public static List<Map<String, Object>> queryMetrics(String scope, String metric, Map<String, String[]> filters) {
        List<Map<String, Object>> result = new ArrayList<>();
        if(scope == null || metric == null) return result;
        List<MetricSelector> templates = new ArrayList<>();
        String[] names = metric.split(",");
        int count = names.length;
        // A null filter map means no filtering, and every filter check below is guarded on it.
        Map filterMap = FlowKey.parseFilters(filters);

        for(String name : names) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("metricName", name);
            result.add(entry);

            MetricSelector state = null;
            MetricSelector.Aggregation kind;
            int sepIndex = name.indexOf(':');
            if(sepIndex != -1) {
                String typeName = name.substring(0, sepIndex);
                kind = MetricSelector.parseAggregation(typeName);
                if(kind == null) {
                    // A null template keeps templates aligned with result by index, so the final
                    // loop can pair result.get(i) with templates.get(i); the name still gets an
                    // entry holding only metricName.
                    templates.add(state);
                    continue;
                }
                name = name.substring(sepIndex + 1);
            } else {
                kind = Metric.DEFAULT_AGGREGATION;
            }
            String groupName = null;
            int index = name.lastIndexOf('.');
            String metricName;
            if(index == -1) {
                metricName = name;
            } else {
                groupName = name.substring(0, index);
                metricName = name.substring(index + 1);
            }
            state = new MetricSelector(groupName, metricName, kind);
            templates.add(state);
        }

        TopologySpec spec = parseScopeSpec(scope);
        String agentsParam = spec != null ? spec.getType() : scope;
        boolean edge = EDGE_TYPE.equals(agentsParam);
        boolean core = SCOPE_CORE.equals(agentsParam);
        Topology h = Topology.current();
        // EDGE and CORE need a topology, so without one the result holds only the metricName
        // entries.
        if((edge || core) && h == null) return result;
        Set<AgentAddress> selectedAgents = selectAgents(scope, h, spec);
        for(AgentAddress address : selectedAgents) {
            Agent agent = agents.get(address);
            if(agent == null) continue;
            synchronized(agent) {
                long ctime = nowMillis();
                boolean pass = false;
                boolean[] rejected = new boolean[templates.size()];
                Metric hostParentState = null;
                // First pass: capture matching flow states
                for(int i = 0; i < count; i++) {
                    MetricSelector state = templates.get(i);
                    if(state == null) continue;

                    if(state.group != null) {
                        Metric ds = agent.getFlow(state.group, state.name);
                        if(ds != null) {
                            // EDGE scope drops datasources that match the spec, while CORE keeps
                            // only those that match.
                            if(edge && h.matchesDatasourceSpec(address, state.group, spec)) continue;
                            if(core && !h.matchesDatasourceSpec(address, state.group, spec)) continue;
                            if(filterMap != null && !FlowKey.filtersPass(address, agent, state.group, ctime, filterMap)) continue;
                            pass = true;
                            // The host parent is taken from the first datasource that passes, and
                            // later matches do not replace it.
                            if(hostParentState == null) {
                                hostParentState = agent.getFlow(state.group, HOST_PARENT_KEY);
                            }
                            // Despite its name, rejected[i] marks a template that captured at
                            // least one datasource, so the second pass skips it.
                            rejected[i] = true;
                            state.apply(address, state.group, ds, ctime);
                        }
                    } else {
                        Map<String,Metric> tmp = agent.flowsByGroup.get(state.name);
                        if(tmp != null) {
                            for(Map.Entry<String, Metric> entry : tmp.entrySet()) {
                                if(edge && h.matchesDatasourceSpec(address, entry.getKey(), spec)) continue;
                                if(core && !h.matchesDatasourceSpec(address, entry.getKey(), spec)) continue;
                                if(filterMap != null && !FlowKey.filtersPass(address, agent, entry.getKey(), ctime, filterMap)) continue;
                                pass = true;
                                if(hostParentState == null) {
                                    hostParentState = agent.getFlow(entry.getKey(), HOST_PARENT_KEY);
                                }
                                rejected[i] = true;
                                state.apply(address, entry.getKey(), entry.getValue(), ctime);
                            }
                        }
                    }
                }

                // Second pass: with filters, take metrics not captured above from the host parent datasource
                if(filterMap != null && pass) {
                    String groupName = VERSION;
                    if(hostParentState != null) {
                        groupName = (String)hostParentState.getValue(ctime);
                    }
                    if(groupName == null) groupName = VERSION;
                    for(int i = 0; i < count; i++) {
                        MetricSelector state = templates.get(i);
                        if(state == null || rejected[i]) continue;
                        Metric ds = agent.getFlow(groupName, state.name);
                        if(ds != null) state.apply(address, groupName, ds, ctime);
                    }
                }
            }
        }
        long ctime = nowMillis();
        // The values are written only after every selected agent has been applied, so each entry
        // aggregates across agents.
        for(int i = 0; i < result.size(); i++) {
            MetricSelector state = templates.get(i);
            if(state != null) state.writeTo(result.get(i), ctime);
        }
        return result;
    }
}
