/*
 * Decodes sFlow version 2, 4 and 5 datagrams into per-agent state, and answers summary, query,
 * table and Prometheus text requests over that state. parseHeader reads the version and agent
 * address and returns a Datagram that records where the body starts. decodeDatagram resumes at
 * that offset and dispatches by version, so parseHeader must run first. Under a lock on the
 * agent's SnmpIfNameCache, held in the shared agents map, the decoders find or create sub-agent
 * and per-path states and check sequence numbers. Flow records go to a FlowKeyStore and counter
 * records to a CounterSampler. The summary, query and export methods take the same per-agent lock
 * while they read an agent.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.metrics.CounterMetric;
import com.pelnotec.rt.metrics.MetricValue;
import com.pelnotec.rt.metrics.MetricSelector;
import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.AgentId;
import com.pelnotec.rt.Records.MacAddress;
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
import static com.pelnotec.rt.SFlowDecoder.*;
import com.pelnotec.rt.metrics.FlowAggregate;
import java.util.Comparator;
import java.util.Map.Entry;
import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;
import com.pelnotec.rt.metrics.LongMetric;
import com.pelnotec.rt.metrics.StringMetric;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import com.pelnotec.rt.PacketDecoder.HeaderType;
import java.io.UnsupportedEncodingException;
import com.pelnotec.rt.metrics.MetricSeries;

/**
 * Decodes sFlow datagrams and tabulates recent metrics.
 */
public final class SflowCounterDecoder {

    /**
     * Every decode failure and every agent addition or removal in this class is logged through
     * this one logger, always at FINE or FINER, so these messages appear only when that logger's
     * level is lowered below the usual INFO.
     */
    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");
    /**
     * Read once at class load and defaults to yes, compared ignoring case; any other value turns
     * it off. When on, v5 flow samples whose source type is 2 are re-keyed in decodeFlowSample and
     * decodeExpandedFlowSample as source type 0, using the input interface value as the index, so
     * they are counted under that interface's path.
     */
    static final boolean dsEntityToPort = "yes".equalsIgnoreCase(Main.getSystemProperty("sflow.dsentitytoport", "yes"));

    /**
     * Shared by capacityFor and the agents map, so sizes computed by capacityFor match the resize
     * threshold the maps actually use.
     */
    public static final float LOAD_FACTOR = 0.75f;
    // capacity multiplier that keeps a map below its load factor
    public static final double CEIL_FACTOR = Math.ceil(100.0 / LOAD_FACTOR) / 100.0;
    /**
     * Scales a wanted entry count by CEIL_FACTOR, which works out to ceil(133.33...) / 100 = 1.34.
     * For example, capacityFor(10) is ceil(13.4) = 14, and 10 entries stay under 0.75 * 14 = 10.5,
     * so a map created with it does not resize while filling. capacityFor(0) is 0.
     */
    public static int capacityFor(int mapSize) {
        return (int)Math.ceil(mapSize * CEIL_FACTOR);
    }

    public static final String METRIC_PREFIX = "sflow_";

    private static final String[] PROTOCOL_NAMES = {"OTHER", "ASCII", "BINARY"};
    /**
     * Indexed by the method code read in decodeHttpRequest, with OTHER at index 0. httpMethodName
     * turns any code outside 0 to 8 into unknown(code) instead of indexing past the end.
     */
    private static final String[] HTTP_METHODS = new String[] { "OTHER", "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE",
            "TRACE", "CONNECT" };
    private static final String[] OS_NAMES = new String[] { "unknown", "other", "linux", "windows", "darwin", "hpux",
            "aix", "dragonfly", "freebsd", "netbsd", "openbsd", "osf", "solaris", "java" };
    /**
     * Matches a name without dots, one dot, then exactly twelve lowercase hex digits, capturing
     * the two parts as the named groups name and uid; uppercase hex or a thirteenth digit makes
     * the whole match fail.
     */
    private static final Pattern NAMED_UID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid>[0-9a-f]{12})$");
    /**
     * Indexed by the state code read in readVirCpuCounters. domainStateName turns codes at or past
     * the end of this table into unknown(code).
     */
    private final static String[] DOMAIN_STATES = new String[]{"nostate", "running", "blocked", "paused",
        "shutdown", "shutoff", "crashed", "pmsuspended"};


    /**
     * The map is shared across worker threads, and per-agent state is guarded by synchronizing on
     * the SnmpIfNameCache itself.
     */
    static final Map<AgentAddress, SnmpIfNameCache> agents
            = new ConcurrentHashMap<>(500, LOAD_FACTOR, SFlowForwarder.WORKERS);

    /**
     * Sum of buf.limit() over every buffer given to parseHeader, including datagrams that are then
     * rejected. LongAdder.sum is not an atomic snapshot, so under concurrent adds the value can
     * lag slightly behind.
     */
    public static long totalBytes() {
        return bytes.sum();
    }

    /**
     * Counts agents created by the decode paths through computeIfAbsent and not yet removed by
     * removeStaleAgents.
     */
    public static int agentCount() {
        return agents.size();
    }

    /**
     * Returns the live cache for the address, or null when the agent is unknown. No lock is taken
     * here; the methods in this class synchronize on the cache before reading its mutable maps.
     */
    public static AgentInfo getAgent(AgentAddress address) {
        return agents.get(address);
    }

    /**
     * Incremented once per parseHeader call before any field is read, so it counts rejected and
     * malformed datagrams too.
     */
    private static final LongAdder datagramCounter = new LongAdder();

    public static long getDatagramCount() {
        return datagramCounter.sum();
    }

    private static final LongAdder eventCounter = new LongAdder();

    public static long getEventCount() {
        return eventCounter.sum();
    }

    /**
     * Incremented by parseHeader for an unknown address type or any exception while reading the
     * header, and by decodeDatagram for any exception while decoding the body. The two never count
     * the same datagram twice, because decodeDatagram needs the Datagram that only a successful
     * parseHeader returns.
     */
    private static final LongAdder parseErrorCount = new LongAdder();

    public static long getParseErrorCount() {
        return parseErrorCount.sum();
    }

    /**
     * Incremented only by parseHeader, and only when the version is not 2, 4 or 5; unknown address
     * types go to parseErrorCount instead.
     */
    private static final LongAdder unsupportedVersionCount = new LongAdder();

    public static long getUnsupportedVersionCount() {
        return unsupportedVersionCount.sum();
    }

    /**
     * The stale.age property is given in seconds (default 600) and converted here to milliseconds,
     * so the default is 600000.
     */
    public static final long STALE_AGE_MS = 1000L * Main.getLongProperty("stale.age", 600, LOG);

    /**
     * Read once at class load from seqno.maxdelta and seqno.maxoutoforder, defaulting to 20 and 2
     * respectively.
     */
    static final int MAX_SEQNO_DELTA = Main.getIntProperty("seqno.maxdelta", 20, LOG);
    static final int MAX_OUT_OF_ORDER = Main.getIntProperty("seqno.maxoutoforder", 2, LOG);
    /**
     * One shared boxed 1, stored as the frames and requests value of flow records, so no new
     * Integer is made for each record.
     */
    static final Integer ONE = Integer.valueOf(1);

    public static final char NAME_SEPARATOR = '.';
    /**
     * Scope keywords handled by parseScopeSpec and selectAgents. ALL takes every agent; TOPOLOGY,
     * EDGE and CORE are resolved through the current Merger; any other scope is read as a list of
     * agent addresses.
     */
    public static final String SCOPE_ALL = "ALL";
    public static final String TOPOLOGY_TYPE = "TOPOLOGY";
    public static final String EDGE_TYPE = "EDGE";
    public static final String SCOPE_CORE = "CORE";
    public static final String AGGREGATE_SUM = "SUM";
    public static final String AGGREGATE_AVG = "AVG";
    /**
     * Placeholder values written into flow keys: unknown for an interface value of 0, internal for
     * the 30-bit all-ones interface value (or -1 in expanded samples), discard for v5 interface
     * format 1 and multiple for format 2 or the v2/v4 multiple-output bit.
     */
    public static final String UNKNOWN_VALUE = "unknown";
    public static final String INTERNAL_VALUE = "internal";
    public static final String DISCARD_VALUE = "discard";
    public static final String MULTIPLE_VALUE = "multiple";
    public static final String INGRESS = "ingress";
    public static final String EGRESS = "egress";
    public static final String BIDIRECTIONAL = "bidirectional";

    static final int MAX_ENTRIES = 100000;


    /**
     * Splits on every colon and needs at least three parts, so TOPOLOGY:path alone returns null,
     * and so does an unknown type. For example, EDGE:p:a:b gives type EDGE, path p and matches {a,
     * b}. String.split drops trailing empty parts, so EDGE:p: has only two parts and returns null,
     * and repeated matches collapse into one set entry. Callers treat null by falling back to the
     * raw scope string.
     */
    public static ScopeSpec parseScopeSpec(String spec) {
        // parse a spec of the form SCOPE:path:match1:match2...
        String [] parts = spec.split(":");
        if(parts.length < 3) return null;
        String type = parts[0];
        if(!TOPOLOGY_TYPE.equals(type) && !EDGE_TYPE.equals(type) && !SCOPE_CORE.equals(type)) return null;
        String path = parts[1];
        Set<String> matches = new HashSet<>();
        for(int i = 2; i < parts.length; i++) matches.add(parts[i]);
        return new ScopeSpec(type, path, matches);
    }
 
    /**
     * Besides naming a version, this string serves as a datasource key. It is the fallback parent
     * datasource in queryMetrics and writeSamples (tabulate and dumpMetrics use the same literal
     * 2.1), and writeSamples reads host_name, machine_type, os_name and os_release from this
     * datasource.
     */
    public static final String VERSION = "2.1";
    public static final String VERSION_2_PREFIX = "2.";
    public static final String VERSION_3_PREFIX = "3.";
    /**
     * Metric name whose value, read as a String, names the parent datasource. queryMetrics,
     * tabulate, dumpMetrics and writeSamples fall back to that datasource for metrics a filtered
     * datasource lacks.
     */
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

    /**
     * Monotonic milliseconds from System.nanoTime. It is unaffected by wall-clock changes but has
     * an arbitrary origin, so only differences are meaningful. The ages returned by
     * summarizeAgents, getFlowAges and the query methods subtract stored times from this clock, so
     * those times must come from it too.
     */
    public static long nowMillis() {
        return System.nanoTime() / 1000000L;
    }    

    /**
     * Recomputed from two separate clock reads on every call, so successive offsets can differ by
     * a millisecond and follow any adjustment of the wall clock.
     */
    static long clockOffsetMillis() {
        // clock time 0 = now in wallclock time (milliseconds)
        return System.currentTimeMillis() - nowMillis();
    }

    /**
     * For example, if nowMillis() is 5000 and the wall clock reads 1000000, the offset is 995000,
     * so a stored time of 4000 converts to 999000.
     */
    public static long toWallClock(long clock_time) {
        // convert monotonic millisecond timestamp into wall-clock time
        return clock_time + clockOffsetMillis();
    }

    /**
     * Setting bit 16 forces a 17-character binary string, which keeps leading zeros, and substring
     * then keeps the last len digits. For example, formatBinary(5, 8) turns 0x10005 into
     * 10000000000000101 and returns 00000101. val is expected in 0 to 0xFFFF and len in 0 to 16;
     * callers pass 8, 9 or 2 with values masked to fit.
     */
    static String formatBinary(int val, int len) {
        return Integer.toBinaryString(0x10000 | val).substring(17 - len);
    }

    /**
     * Widens to long without sign extension, so -1 becomes 4294967295. Used for every field the
     * wire format treats as an unsigned 32-bit value.
     */
    static long unsignedInt(int u) {
        return ((long)u & 0xFFFFFFFFL);
     }

    /**
     * For example, (short) -1 gives 65535; used for the two halves of BGP communities.
     */
    static int unsignedShort(short u) {
        return ((int)u & 0xFFFF);
    }

    /**
     * For example, (byte) 0x80 gives 128; used for the LAG state bytes.
     */
    static int unsignedByte(byte b) {
        return ((int)b & 0xFF);
    }

    /**
     * Unsigned shift, so the result stays within 0 to 255 even when bit 31 is set: 0x81000005
     * gives 129. In sFlow source ids this is the type part.
     */
    static int getTopByte(int val) {
        return val >>> 24;
    }

    /**
     * Keeps the low 24 bits, the index part of a packed source id: 0x01000002 gives 2.
     */
    static int lower24Bits(int val) {
        return val & 0xFFFFFF;
    }
    
    /**
     * Both parts are printed unsigned, so formatPair(0, -1) gives 4294967295. The result keys
     * pathStates, samplers and notificationSources, and writeSamples treats a key without a dot as
     * an interface index, so a zero high part yields interface-style keys.
     */
    static String formatPair(int high, int low)
    {
        // A zero high part is omitted, e.g. formatDataSourceId(0x01000002) gives "1.2" while
        // 0x00000005 gives "5".
        return high == 0 ? Long.toString(unsignedInt(low))
                        : Long.toString(unsignedInt(high)) + "." + Long.toString(unsignedInt(low));
    }

    /**
     * For example, 0x00000007 gives 7 and 0x02000003 gives 2.3.
     */
    static String formatDataSourceId(int v)
    {
        // high 8 bits "." low 24 bits
        return formatPair(getTopByte(v), lower24Bits(v));
    }

    /**
     * No escaping is done. getAgentMetrics joins a datasource and a metric name with this:
     * datasource 2 and ifinoctets give 2.ifinoctets, and datasource 2.1 gives 2.1.ifinoctets.
     */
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

    /**
     * Reads cnt bytes, then moves past the padding to the next four-byte boundary, as XDR opaque
     * fields require. For example, cnt 5 reads 5 bytes and skips 3, leaving the position 8 bytes
     * on. A negative cnt throws NegativeArraySizeException and a cnt past the remaining bytes
     * throws BufferUnderflowException; the decode entry points count both as parse errors.
     */
    static byte[] readPaddedBytes(ByteBuffer buf, int cnt)
    {
        byte[] buff = new byte[cnt];
        buf.get(buff);
        // skip space used for padding
        buf.position(buf.position() + ((4 - cnt) & 3));
        return buff;
    }

    static MacAddress readMacAddress(ByteBuffer buf)
    {
        MacAddress mac = new MacAddress(buf);
        // The two reserved bytes after the MAC are skipped so the buffer is left at the next
        // field.
        buf.position(buf.position() + 2); // reserved
        return mac;
    }

    /**
     * Walks the FlowRegistry entries once. Disabled or idle entries are skipped, EDGE entries only
     * get setLastSeen, and every other entry is collected for the agent pass. Each agent is then
     * locked in turn: AGENT-kind entries update the agent's flowStates entry under ROOT_KEY, and
     * other kinds update every CounterMetric in the matching flowsByGroup map under that map's own
     * datasource key.
     */
    static void refreshAgentMappings() {
        Map<String,FlowRegistry> interfaceFlows = new HashMap<>();
        for(Map.Entry<String, FlowRegistry> item : FlowRegistry.entries().entrySet()) {
            String key = item.getKey();
            FlowRegistry v = item.getValue();
            // Disabled or idle registry entries get neither setLastSeen nor per-agent updates in
            // this pass.
            if(!v.isEnabled() || v.isIdle()) continue;
            if(FlowRegistry.MetricKind.EDGE == v.kind()) {
                v.setLastSeen(key, nowMillis());
            } else {
                interfaceFlows.put(key, v);
            }
        }
        // Returns before locking any agent when no active non-EDGE entry exists.
        if(interfaceFlows.isEmpty()) return;
        for(Map.Entry<AgentAddress, SnmpIfNameCache> entry : agents.entrySet()) {
            AgentAddress addr = entry.getKey();
            SnmpIfNameCache agent = entry.getValue();
            synchronized(agent) {
                // One timestamp per agent, so every metric updated for that agent in this pass
                // shares the same time.
                long ctime = nowMillis();
                for(Map.Entry<String, FlowRegistry> flowEntry : interfaceFlows.entrySet()) {
                    if(FlowRegistry.MetricKind.AGENT == flowEntry.getValue().kind()) {
                        CounterMetric ifaceFlow = agent.flowStates.get(flowEntry.getKey());
                        if(ifaceFlow != null) {
                            ifaceFlow.update(flowEntry.getValue(), flowEntry.getKey(), addr, FlowRegistry.ROOT_KEY, ctime);
                        }
                    } else {
                        Map<String,MetricValue> flowGroup = agent.flowsByGroup.get(flowEntry.getKey());
                        // Agents that never recorded this group are skipped.
                        if(flowGroup == null) continue;
                        for(Map.Entry<String, MetricValue> groupEntry : flowGroup.entrySet()) {
                            // Only CounterMetric values take part; other MetricValue kinds in the
                            // group are left untouched.
                            if(groupEntry.getValue() instanceof CounterMetric) {
                                CounterMetric ifaceFlow = (CounterMetric) groupEntry.getValue();
                                ifaceFlow.update(flowEntry.getValue(), flowEntry.getKey(), addr, groupEntry.getKey(), ctime);
                            }
                        }
                    }         
                }
            }
        }
    }           

    /**
     * The stale.sweep property is in seconds (default 60), so the default is 60000 milliseconds.
     */
    static final long SWEEP_INTERVAL_MS = 1000L * Main.getLongProperty("stale.sweep", 60L, LOG);

    public static final int BATCH_SIZE = 100;

    /**
     * Removes through the entry set of the concurrent map, so decode threads can keep adding
     * agents while this runs. A datagram from a removed agent later creates a new cache through
     * computeIfAbsent, with a new start time and empty sub-agent states.
     */
    static void removeStaleAgents(long ctime) {
        agents.entrySet().removeIf(entry -> {
            boolean stale = entry.getValue().isStale(ctime);
            // The FINE check avoids building the address string when the message would be
            // discarded anyway.
            if(stale && LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE,"removed agent {0}", entry.getKey().toString());
            return stale;
        });
    }

    /**
     * Token cleanup needs a non-empty ThresholdSpec list: with a null or empty list only the
     * flowStates entry or the group is removed. Agents are locked one at a time, so while this
     * runs some agents are already cleaned and others not yet.
     */
    static void removeSourceFromAgents(String flow, FlowRegistry flowObj) {
        List<ThresholdSpec> tokens = ThresholdSpec.forMetric(flow);
        for(SnmpIfNameCache agent : agents.values()) {
            synchronized(agent) {
                // AGENT-kind flows live in flowStates and the window, while other kinds live in
                // groups and per-datasource path state. dropped selects notification sources
                // rather than flow sources.
                if(FlowRegistry.MetricKind.AGENT == flowObj.kind) {
                    agent.flowStates.remove(flow);
                    if(tokens != null && !tokens.isEmpty()) {
                        for(ThresholdSpec t : tokens) agent.window.removeState(t);
                    }
                } else {
                    agent.removeGroup(flow);
                    if(tokens != null && !tokens.isEmpty()) {
                        for(AgentState state : agent.agentStatesByIndex.values()) {
                            for(EsrPathState flowMap : flowObj.dropped
                                    ? state.notificationSources.values() : state.pathStates.values()) {
                                for(ThresholdSpec s : tokens) flowMap.removeState(s);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls exportIfNames for each agent that matchesAgentSpec accepts, passing null as the scope
     * spec.
     */
    public static void notifyAgents(Merger h) {
        for(Map.Entry<AgentAddress, SnmpIfNameCache> entry : agents.entrySet()) {
            AgentAddress addr = entry.getKey();
            SnmpIfNameCache agent = entry.getValue();
            if(h.matchesAgentSpec(addr, agent, null)) {
                agent.exportIfNames(h, addr);
            }
        }
    }    

    /**
     * For the output side (inputSide false) the current Merger is asked first: the node of the
     * interface port if it has one, otherwise the first name the nodesForAgent set's iterator
     * returns. With several node names that choice follows the set's iteration order. The input
     * side, or a missing answer, falls back to the agent's sysName, and an unknown agent gives
     * null.
     */
    public static String resolveAgentName(AgentAddress address, String ifIndex, boolean inputSide) {
        if(!inputSide) {
            Merger h = Merger.current();
            if(h != null) {
                NodeInfo n = h.interfacePort(address, ifIndex);
                if(n != null && n.node() != null) {
                    return n.node();
                }
                // Reached only when the interface has no node of its own.
                Set<String> nodeNames = h.nodesForAgent(address);
                if(nodeNames != null) {
                    return nodeNames.iterator().next();
                }
            }
        }
        // The cache lookup is the last resort on the output side and the only source on the input
        // side.
        SnmpIfNameCache agent = agents.get(address);
        if(agent != null) {
            return agent.getSysName();
        }
        return null;
    }

    /**
     * Always uses the Merger-first order, since it passes inputSide false.
     */
    public static String getAgentValue(AgentAddress address, String ifIndex) {
        return resolveAgentName(address, ifIndex, false);
    }

    /**
     * Same lookup order as resolveAgentName but returns a port name: the Merger's port for the
     * interface when inputSide is false, otherwise the cached ifName for ifIndex. There is no
     * nodesForAgent step, and an unknown agent gives null.
     */
    public static String lookupAgentValue(AgentAddress address, String ifIndex, boolean inputSide) {
        if(!inputSide) {
            Merger h = Merger.current();
            if(h != null) {
                NodeInfo n = h.interfacePort(address, ifIndex);
                if(n != null && n.port() != null) {
                    return n.port();
                }
            }
        }
        SnmpIfNameCache agent = agents.get(address);
        if(agent == null) return null;
        return agent.getIfName(ifIndex);
    }

    /**
     * Merger-first variant of lookupAgentValue, as getAgentValue is for resolveAgentName.
     */
    public static String getAgentValueDefault(AgentAddress address, String ifIndex) {
        return lookupAgentValue(address, ifIndex, false);
    }

    /**
     * With selected null every known agent is summarised, using the live key set. Addresses no
     * longer in the map are skipped, so the result can hold fewer entries than selected. Keys are
     * address.toString(), and each value sums every sub-agent state of that agent. Lost,
     * duplicate, out-of-order and reset totals are ints and wrap past Integer.MAX_VALUE, while
     * received and sample totals are longs.
     */
    public static Map<String, Map<String, Object>> summarizeAgents(Set<AgentAddress> selected) {
        Set<AgentAddress> selectedAgents = selected != null ? selected : agents.keySet();
        Map<String, Map<String, Object>> result = new HashMap<>(capacityFor(selectedAgents.size()));
        for(AgentAddress address : selectedAgents) {
            SnmpIfNameCache agent = agents.get(address);
            if(agent == null) continue;
            // 36 leaves room for the 26 keys put below without a resize.
            Map<String, Object> metrics = new HashMap<>(36);
            long sFlowDatagramsReceived = 0;
            int sFlowDatagramsLost = 0;
            int sFlowDatagramsDuplicates = 0;
            int sFlowDatagramsOutOfOrder = 0;
            int sFlowDatagramsReset = 0;
            // Stays -1 when the agent has no sub-agent states, so an uptime of -1 marks that no
            // datagram state exists.
            long sFlowUptime = -1;
            // A set, so several sub-agents sending from the same source address appear once.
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
            // Totals are summed over every entry in agentStatesByIndex while the agent is locked. The
            // result map is built after the lock is released.
            synchronized(agent) {
                firstSeen = agent.getStartTime();
                lastSeen = agent.getLastUpdate();
                for(AgentState s : agent.agentStatesByIndex.values()) {
                    sFlowDatagramsReceived += s.getDatagramsReceived();
                    sFlowDatagramsLost += s.getDatagramsLost();
                    sFlowDatagramsDuplicates += s.getDatagramsDuplicates();
                    sFlowDatagramsOutOfOrder += s.getDatagramsOutOfOrder();
                    sFlowDatagramsReset += s.getDatagramsReset();
                    // Uptime is read as unsigned and the largest value across sub-agents is kept.
                    sFlowUptime = Math.max(unsignedInt(s.getUptime()), sFlowUptime);
                    InetAddress src = s.getSourceAddress();
                    if(src != null) sourceSet.add(AgentId.format(src));
                    sFlowCounterDatasources += s.samplers.size();
                    for(CounterSampler ds : s.samplers.values()) {
                        sFlowCounterSamples += ds.getSamples();
                        sFlowCounterLostSamples += ds.getSamplesLost();
                        sFlowCounterDuplicateSamples += ds.getDuplicateSamples();
                        sFlowCounterOutOfOrderSamples += ds.getOutOfOrderSamples();
                    }
                    sFlowFlowDatasources += s.pathStates.size();
                    for(EsrPathState dss : s.pathStates.values()) {
                        sFlowFlowSamples += dss.getSamples();
                        sFlowFlowLostSamples += dss.getSamplesLost();
                        sFlowFlowDuplicateSamples += dss.getDuplicateSamples();
                        sFlowFlowOutOfOrderSamples += dss.getOutOfOrderSamples();
                        sFlowFlowDrops += dss.getDrops();
                    }
                    sFlowNotificationDatasources += s.notificationSources.size();
                    for(EsrPathState dn : s.notificationSources.values()) {
                        sFlowNotificationSamples += dn.getSamples();
                        sFlowNotificationLostSamples += dn.getSamplesLost();
                        sFlowNotificationDuplicateSamples += dn.getDuplicateSamples();
                        sFlowNotificationOutOfOrderSamples += dn.getOutOfOrderSamples();
                        sFlowNotificationDrops += dn.getDrops();
                    }
                }
            }
            long ctime = nowMillis();
            metrics.put("uptime", sFlowUptime);
            // Both times are reported as ages before ctime: for example, a start time of 1000 with
            // ctime 61000 gives firstSeen 60000.
            metrics.put("firstSeen", ctime - firstSeen); // offset in ms
            metrics.put("lastSeen", ctime - lastSeen); // offset in ms
            metrics.put("sFlowDatagramsReceived", sFlowDatagramsReceived);
            metrics.put("sFlowDatagramsLost", sFlowDatagramsLost);
            metrics.put("sFlowDatagramsDuplicates", sFlowDatagramsDuplicates);
            metrics.put("sFlowDatagramsOutOfOrder", sFlowDatagramsOutOfOrder);
            metrics.put("sFlowDatagramsReset", sFlowDatagramsReset);
            // The key is left out, rather than holding an empty list, when no sub-agent has a
            // source address.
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
     * For each metric name in flowsByGroup, keeps the newest lastUpdate over all datasources of
     * all agents, then converts it to an age. For example, lastUpdate 9000 on one agent and 9500
     * on another, with ctime 10000, gives 500. Each agent's lock is held only while that agent's
     * groups are read, so ages from different agents are not from one instant.
     */
    public static Map<String,Long> getFlowAges() {
        Map<String,Long> flows = new HashMap<>(256);
        for(SnmpIfNameCache agent : agents.values()) {
            synchronized(agent) {
                for(Map.Entry<String, Map<String, MetricValue>> flowEntry : agent.flowsByGroup.entrySet()) {
                    for(Map.Entry<String, MetricValue> nameEntry : flowEntry.getValue().entrySet()) {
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
     * Never returns null: a null or unparsable address or an unknown agent yields an empty map.
     * Values whose getValue returns null at ctime are left out. Keys are datasource.metric, such
     * as 2.ifinoctets, built by joinDotted.
     */
    public static Map<String, Object> getAgentMetrics(String agentIP) {
        Map<String, Object> result = new HashMap<>(1024);
        if(agentIP == null) return result;
        AgentId address = AgentId.parse(agentIP);
        if(address == null) return result;
        SnmpIfNameCache agent = agents.get(address);
        if(agent == null) return result;
        synchronized(agent) {
            long ctime = nowMillis();
            for(Map.Entry<String, Map<String, MetricValue>> flowEntry : agent.flowsByGroup.entrySet()) {
                for(Map.Entry<String, MetricValue> nameEntry : flowEntry.getValue().entrySet()) {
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
     * When topoSpec is non-null its name wins over scope. ALL returns the live key set of agents
     * rather than a copy, so it reflects additions and removals made while the caller iterates.
     * TOPOLOGY, EDGE and CORE need a Merger and give an empty set without one.
     */
    static Set<AgentAddress> selectAgents(String scope, Merger h, ScopeSpec topoSpec) {
        // Expand a SCOPE keyword, or a comma/semicolon-delimited list of agent addresses,
        // into the matching set of agents.
        String normalizedScope = topoSpec != null ? topoSpec.name() : scope;
        Set<AgentAddress> selectedAgents;
        switch (normalizedScope) {
            case SCOPE_ALL:
                selectedAgents = agents.keySet();
                break;
            case TOPOLOGY_TYPE:
            case EDGE_TYPE:
            case SCOPE_CORE:
                if(h != null) {
                    selectedAgents = new HashSet<>(capacityFor(agents.size()));
                    for(Map.Entry<AgentAddress, SnmpIfNameCache> agentEntry : agents.entrySet()) {
                        if(h.matchesAgentSpec(agentEntry.getKey(), agentEntry.getValue(), topoSpec)) {
                            selectedAgents.add(agentEntry.getKey());
                        }
                    }
                } else {
                    selectedAgents = Collections.emptySet();
                }
                break;
            default:
                // For a list, two addresses separated by a comma or semicolon give two entries.
                // Entries that AgentId.parse rejects are dropped without notice, and parsed
                // addresses need not belong to known agents; callers skip those when looking them
                // up.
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

    /**
     * Each comma-separated name in metric becomes one result entry and one MetricSelector in the
     * same order, so result index i and templates index i always describe the same name. A name
     * may carry an aggregation prefix before a colon and a datasource before the last dot. For
     * example, kind:2.ifinoctets, where kind is a name parseAggregation accepts, selects
     * datasource 2 and metric ifinoctets, while a plain ifinoctets means that metric on every
     * datasource.
     */
    public static List<Map<String, Object>> queryMetrics(String scope, String metric, Map<String, String[]> filters) {
        List<Map<String, Object>> result = new ArrayList<>();
        if(scope == null || metric == null) return result;
        List<MetricSelector> templates = new ArrayList<>();
        String[] names = metric.split(",");
        int count = names.length;
        // A raw Map from ThresholdSpec.parseFilters. A null result means no filters, which also
        // disables the host-parent fallback pass below.
        Map filterMap = ThresholdSpec.parseFilters(filters);

        for(String name : names) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("metricName", name);
            result.add(entry);

            MetricSelector state = null;
            MetricSelector.Aggregation kind;
            int sepIndex = name.indexOf(':');
            // Without a colon the default aggregation applies; with one, the text before it must
            // name an aggregation.
            if(sepIndex != -1) {
                String typeName = name.substring(0, sepIndex);
                kind = MetricSelector.parseAggregation(typeName);
                if(kind == null) {
                    // An unknown prefix stores a null selector, so the indexes of templates and
                    // result stay aligned and that name's entry keeps only metricName.
                    templates.add(state);
                    continue;
                }
                name = name.substring(sepIndex + 1);
            } else {
                kind = MetricSelector.DEFAULT_AGGREGATION;
            }
            String groupName = null;
            // lastIndexOf, so a dotted datasource stays whole: 2.1.cpu_5sec gives datasource 2.1
            // and metric cpu_5sec.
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

        // The parsed spec is passed to selectAgents as well, so both agree on the scope name.
        ScopeSpec spec = parseScopeSpec(scope);
        String scopeName = spec != null ? spec.name() : scope;
        boolean edge = EDGE_TYPE.equals(scopeName);
        boolean core = SCOPE_CORE.equals(scopeName);
        Merger h = Merger.current();
        // EDGE and CORE filtering needs the Merger, so without one the entries come back holding
        // only metricName.
        if((edge || core) && h == null) return result;
        Set<AgentAddress> selectedAgents = selectAgents(scope, h, spec);
        for(AgentAddress address : selectedAgents) {
            SnmpIfNameCache agent = agents.get(address);
            if(agent == null) continue;
            synchronized(agent) {
                long ctime = nowMillis();
                // pass records whether any datasource of this agent got past the scope and filter
                // checks; the host-parent pass runs only then.
                boolean pass = false;
                boolean[] captured = new boolean[templates.size()];
                // Only the host_parent of the first datasource that passes is kept, even if later
                // datasources name a different parent.
                MetricValue hostParentState = null;
                // First pass: capture matching flow states
                for(int i = 0; i < count; i++) {
                    MetricSelector state = templates.get(i);
                    if(state == null) continue;

                    if(state.group != null) {
                        MetricValue ds = agent.getFlow(state.group, state.name);
                        if(ds != null) {
                            // EDGE keeps datasources the Merger does not match and CORE keeps
                            // those it does match; filters apply after both.
                            if(edge && h.matchesDatasourceSpec(address, state.group, spec)) continue;
                            if(core && !h.matchesDatasourceSpec(address, state.group, spec)) continue;
                            if(filterMap != null && !ThresholdSpec.filtersPass(address, agent, state.group, ctime, filterMap)) continue;
                            pass = true;
                            if(hostParentState == null) {
                                hostParentState = agent.getFlow(state.group, HOST_PARENT_KEY);
                            }
                            // captured[i] marks a template that captured at
                            // least one datasource, so the second pass skips it.
                            captured[i] = true;
                            state.apply(address, state.group, ds, ctime);
                        }
                    } else {
                        Map<String,MetricValue> tmp = agent.flowsByGroup.get(state.name);
                        if(tmp != null) {
                            for(Map.Entry<String, MetricValue> entry : tmp.entrySet()) {
                                if(edge && h.matchesDatasourceSpec(address, entry.getKey(), spec)) continue;
                                if(core && !h.matchesDatasourceSpec(address, entry.getKey(), spec)) continue;
                                if(filterMap != null && !ThresholdSpec.filtersPass(address, agent, entry.getKey(), ctime, filterMap)) continue;
                                pass = true;
                                if(hostParentState == null) {
                                    hostParentState = agent.getFlow(entry.getKey(), HOST_PARENT_KEY);
                                }
                                captured[i] = true;
                                state.apply(address, entry.getKey(), entry.getValue(), ctime);
                            }
                        }
                    }
                }

                // Second pass: with filters, take metrics not captured above from the host parent datasource
                if(filterMap != null && pass) {
                    // Without a host_parent metric, or when its value is null, the fallback
                    // datasource is VERSION, that is 2.1.
                    String groupName = VERSION;
                    if(hostParentState != null) {
                        groupName = (String)hostParentState.getValue(ctime);
                    }
                    if(groupName == null) groupName = VERSION;
                    for(int i = 0; i < count; i++) {
                        MetricSelector state = templates.get(i);
                        if(state == null || captured[i]) continue;
                        MetricValue ds = agent.getFlow(groupName, state.name);
                        if(ds != null) state.apply(address, groupName, ds, ctime);
                    }
                }
            }
        }
        // Selectors are written only after every agent has been applied, so each entry holds the
        // result over all selected agents. Null selectors leave their entry as just metricName.
        long ctime = nowMillis();
        for(int i = 0; i < result.size(); i++) {
            MetricSelector state = templates.get(i);
            if(state != null) state.writeTo(result.get(i), ctime);
        }
        return result;
    }

// Metric query and tabulation helpers: they gather per-agent metric values, match them
// against filters and sort or trim the resulting rows.
    private final static LongAdder primaryCounter = new LongAdder();
    private final static LongAdder secondaryCounter = new LongAdder();

    
    public static final char SEPARATOR = '.';
    
    /**
     * Same value as EDGE_TYPE; tabulate and dumpMetrics compare against this one.
     */
    public static final String EDGE = "EDGE";
    public static final String UNKNOWN = "unknown";
    public static final String MULTIPLE = "multiple";

    public static final String VIR_MACHINE_TYPE = "vir_machine_type";

    private static final String[] ARCH_NAMES = new String[] { "unknown", "other", "x86", "x86_64", "ia64", "sparc",
            "alpha", "powerpc", "m68k", "mips", "arm", "hppa", "s390" };
    
    private static final Pattern NAME_UID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid>[0-9a-f]{12})$");


    
    /**
     * Returns one row per datasource per agent, each row a list of per-column metric maps in
     * column order. Columns are comma-separated metric names with optional sort: or null:
     * prefixes. A malformed spec returns null rather than an empty table. For example,
     * sort:ifinoctets:5 sorts on that column and keeps 5 rows, and null:x lets column x be missing
     * without dropping the row.
     */
    public static List<List<Map<String,Object>>> tabulate(String scope, String columns, Map<String,String[]> filters) {
        List<List<Map<String,Object>>> table = new ArrayList<List<Map<String,Object>>>();
        if(scope == null || columns == null) return table;

        List<String> groups = new ArrayList<String>();
        int sortColumn = -1;
        int limit = -1;
        boolean ascending = false;

        String[] cols = columns.split(",");
        Set<String> nullGroups = new HashSet<String>();
        for(int i = 0; i < cols.length; i++) {
            String col = cols[i];
            int idx = col.indexOf(':');
            if(idx != -1) {
                String opt = col.substring(0,idx);
                if("sort".equalsIgnoreCase(opt)) {
                    // A second sort column makes the whole spec invalid.
                    if(sortColumn != -1) return null;
                    sortColumn = i;
                    col = col.substring(idx+1);
                    idx = col.indexOf(':');
                    if(idx != -1) {
                        String s = col.substring(idx+1);
                        // A bare - after the column applies reverseOrder without setting a limit.
                        if("-".equals(s)) {
                            ascending = true;
                        } else {
                            try {
                                limit = Integer.parseInt(s);
                            } catch(NumberFormatException nfe) {
                                return null;
                            }
                            // A negative limit both applies reverseOrder and is used as its
                            // absolute value, so -3 keeps 3 rows; a limit of 0 keeps every row.
                            if(limit < 0) {
                                ascending = true;
                                limit = -limit;
                            }
                        }
                        col = col.substring(0,idx);
                    }
                } else if ("null".equalsIgnoreCase(opt)) {
                    col = col.substring(idx+1);
                    nullGroups.add(col);
                } else return null;
            }
            // A column may not name a datasource: any dot left after the prefixes are removed
            // rejects the whole spec.
            idx = col.lastIndexOf('.');
            if(idx != -1) {
                return null;
            }
            groups.add(col);
        }

        if(groups.isEmpty()) return table;
        
        ScopeSpec scopeSpec = parseScopeSpec(scope);
        String scopeName = scopeSpec != null ? scopeSpec.name() : scope;
        boolean isEdge = EDGE.equals(scopeName);
        boolean isCore = "CORE".equals(scopeName);
        Merger merger = Merger.current();
        if((isEdge || isCore) && merger == null) {
            return table;
        }
        // This local shadows the class field of the same name, which is why the lookups below name
        // SflowCounterDecoder.agents explicitly.
        Set<AgentAddress> agents = selectAgents(scope, merger, scopeSpec);
        if(agents.isEmpty()) return table;
        Map<String,FilterPattern[]> thresholds = ThresholdSpec.parseFilters(filters);
        
        for(AgentAddress ip : agents) {
            SnmpIfNameCache ifData = SflowCounterDecoder.agents.get(ip);
            if(ifData == null) continue;
            Map<String,Map<String,Object>> dataSources = new HashMap<String,Map<String,Object>>();
            synchronized(ifData) {
                long now = nowMillis();
                // Only the host_parent of the first datasource that passes is kept for the whole
                // agent.
                MetricValue parentValue = null;
                for(String group : groups) {
                    Map<String,MetricValue> map = ifData.flowsByGroup.get(group);
                    if(map == null) continue;
                    for(Entry<String,MetricValue> entry : map.entrySet()) {
                        if(isEdge && merger.matchesDatasourceSpec(ip, entry.getKey(), scopeSpec)) continue;
                        if(isCore && !merger.matchesDatasourceSpec(ip, entry.getKey(), scopeSpec)) continue;
                        if(thresholds != null) {
                            if(!ThresholdSpec.filtersPass(ip,ifData,entry.getKey(),now,thresholds)) continue;
                        }
                        MetricValue val = entry.getValue();
                        if(parentValue == null) {
                            parentValue = ifData.getFlow(entry.getKey(), "host_parent");
                        }
                        Object v = val.getValue(now);
                        // Null values are skipped here, so a datasource that has a null for every
                        // column produces no row.
                        if(v == null) continue;
                        // Maps each datasource to its column name and that column's metric map.
                        Map<String,Object> dSource = dataSources.computeIfAbsent(entry.getKey(), k -> new HashMap<String,Object>());
                        Map<String,Object> m = new HashMap<String,Object>();

                        m.put("agent", ip.toString());
                        m.put("dataSource", entry.getKey());
                        m.put("metricName", group);
                        m.put("metricValue", v);
                        // lastUpdate is reported as an age in milliseconds, not as a timestamp.
                        m.put("lastUpdate", now - val.lastUpdate);
                        Map<String,Object> others = val.getAttributes(now);
                        if(others != null)   m.putAll(others);
                        dSource.put(group, m);
                    }
                }
                // Parent data source supplies metrics that a data source lacks
                String parent = null;
                if(parentValue != null) parent = (String)parentValue.getValue(now);
                // 2.1 is the same value as VERSION.
                if(parent == null) {
                    parent = "2.1";
                }
                
                for(Entry<String,Map<String,Object>> dsEntry : dataSources.entrySet()) {
                    Map<String,Object> dSource = dsEntry.getValue();
                    List<Map<String,Object>> row = new ArrayList<Map<String,Object>>(groups.size());
                    boolean nullrow = false;
                    for(int i = 0; i < groups.size(); i++) {
                        // Only apply null check to groups not explicitly allowed to be null
                        boolean allowNull = nullGroups.contains(groups.get(i));
                        Map<String,Object> metric = (Map<String,Object>)dSource.get(groups.get(i));
                        if(metric != null) {
                            // Even if the metric is found double check the metricValue field is non-null
                            if(metric.get("metricValue") == null) nullrow = !allowNull;
                        } else if(parent != null) {
                            // if not found then look for a metric using the parent dataSource
                            MetricValue val = ifData.getFlow(parent, groups.get(i));
                            // A fallback map carries the parent as its dataSource, so one row can
                            // mix its own datasource's values with the parent's.
                            Object v = val != null ? val.getValue(now) : null;
                            if(v != null) {
                                metric = new HashMap<String,Object>();
                                metric.put("agent", ip.toString());
                                metric.put("dataSource", parent);
                                metric.put("metricName", groups.get(i));
                                metric.put("metricValue", v);
                                metric.put("lastUpdate", now - val.lastUpdate);
                                Map<String,Object> others = val.getAttributes(now);
                                if(others != null)   metric.putAll(others);
                            } else {
                                nullrow = !allowNull;
                            }
                        } else {
                            nullrow = !allowNull;
                        }
                        // Columns are added in order and the loop stops at the first required
                        // column that is missing, so a discarded row may be short; such a row is
                        // never added to the table.
                        row.add(i, metric);
                        if(nullrow) break;
                    }
                    if(!nullrow) {
                        // Skip the parent data source's row unless it is the only data source
                        if(dataSources.size() == 1 || !parent.equals(dsEntry.getKey())) {
                            table.add(row);
                        }
                    }
                }
            }
        }
                
        // Without a sort column, rows come back in HashMap iteration order of the datasources.
        if(sortColumn == -1) return table;
        // Orders rows by the metricValue in the sort column; missing values sort first
        class TableComparator<T extends Comparable<T>> implements Comparator<List<Map<String,Object>>> {
            int index;
            TableComparator(int i) { index = i; }
            @Override
            public int compare(List<Map<String,Object>> a, List<Map<String,Object>> b) {
                // A cell is null when a null: column had no value, and such cells sort before any
                // value.
                Map<String,Object> rowA = a.get(index);
                Map<String,Object> rowB = b.get(index);
                Object av = rowA != null ? rowA.get("metricValue") : null;
                Object bv = rowB != null ? rowB.get("metricValue") : null;
                if(av == null && bv == null) return 0;
                if(av != null && bv == null) return 1;
                if(av == null && bv != null) return -1;
                // A raw Comparable cast: a column mixing value types, such as a String and a
                // Number, throws ClassCastException from the sort.
                return ((Comparable)av).compareTo(bv);
            }
        }  
        // String is only the type argument here; compare never uses T.
        Comparator<List<Map<String,Object>>> comparator = new TableComparator<String>(sortColumn);
        if(ascending) comparator = Collections.reverseOrder(comparator);
        Collections.sort(table, comparator);
        if(limit > 0) {
            // A copy of the sublist, so the returned list is independent of the full sorted table.
            table = new ArrayList<List<Map<String,Object>>>(table.subList(0,Math.min(table.size(), limit)));
        }
        return table;
    }

    /**
     * Unlike tabulate, this returns one map per metric value rather than rows, and ALL selects
     * every metric group of each agent. A name containing a colon or a dot makes the call return
     * null. With filters, groups that matched no datasource are also dumped: each value from every
     * datasource of such a group is added with dataSource set to the parent name.
     */
    public static List<Map<String,Object>> dumpMetrics(String scope, String metrics, Map<String,String[]> filters) {
        List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
        if(scope == null || metrics == null) return result;

        Set<String> groups = null;
        // ALL is matched exactly, so a lowercase all is taken as a metric named all.
        if(!"ALL".equals(metrics)) {
            String[] ids = metrics.split("[,;]");
            groups = new HashSet<String>();
            for(String group : ids) {
                int sepIndex = group.indexOf(':');
                if(sepIndex != -1) return null;
                sepIndex = group.lastIndexOf('.');
                if(sepIndex != -1) return null;
                groups.add(group);
            }
        }

        ScopeSpec scopeSpec = parseScopeSpec(scope);
        String scopeName = scopeSpec != null ? scopeSpec.name() : scope;
        boolean isEdge = EDGE.equals(scopeName);
        boolean isCore = "CORE".equals(scopeName);
        Merger merger = Merger.current();
        if((isEdge || isCore) && merger == null) {
            return result;
        }
        Set<AgentAddress> agents = selectAgents(scope, merger, scopeSpec);
        if(agents.isEmpty()) return result;
        Map<String,FilterPattern[]> thresholds = ThresholdSpec.parseFilters(filters);

        for(AgentAddress ip : agents) {
            SnmpIfNameCache ifData = SflowCounterDecoder.agents.get(ip);
            if(ifData == null) continue;
            synchronized(ifData) {
                long now = nowMillis();
                boolean found = false;
                Set<String> dsFound = new HashSet<String>();
                MetricValue parentValue = null;
                Set<String> searchKeys = groups != null ? groups : ifData.flowsByGroup.keySet();
                for(String group : searchKeys) {
                    Map<String,MetricValue> map = ifData.flowsByGroup.get(group);
                    if(map == null) continue;
                    for(Entry<String,MetricValue> entry : map.entrySet()) {
                        if(isEdge && merger.matchesDatasourceSpec(ip, entry.getKey(), scopeSpec)) continue;
                        if(isCore && !merger.matchesDatasourceSpec(ip, entry.getKey(), scopeSpec)) continue;
                        if(thresholds != null) {
                            if(!ThresholdSpec.filtersPass(ip,ifData,entry.getKey(),now,thresholds)) continue;
                        }
                        found = true;
                        // A group counts as found even when its value is null and nothing is
                        // emitted for it.
                        dsFound.add(group);
                        MetricValue val = entry.getValue();
                        if(parentValue == null) {
                            parentValue = ifData.getFlow(entry.getKey(), "host_parent");
                        }
                        Object v = val.getValue(now);
                        if(v == null) continue;
                        Map<String,Object> m = new HashMap<String,Object>();

                        m.put("agent", ip.toString());
                        m.put("dataSource", entry.getKey());
                        m.put("metricName", group);
                        m.put("metricValue", v);
                        m.put("lastUpdate", now - val.lastUpdate);
                        Map<String,Object> others = val.getAttributes(now);
                        if(others != null)   m.putAll(others);
                        result.add(m);
                    }
                }

                // Only perform second lookup if we have filters in place
                if(thresholds != null && found && (groups == null || groups.size() > dsFound.size())) {
                    // Reached only when filters are set and matched, and some requested group
                    // found nothing, or always with ALL since groups is then null; the parent
                    // defaults to 2.1.
                    String parent = null;
                    if(parentValue != null) parent = (String)parentValue.getValue(now);
                    if(parent == null) {
                        parent = "2.1";
                    }

                    searchKeys = groups != null ? groups : ifData.flowsByGroup.keySet();
                    for(String group : searchKeys) {
                        Map<String,MetricValue> map = ifData.flowsByGroup.get(group);
                        if(map == null) continue;
                        if(groups != null && !groups.contains(group)) continue;
                        // Groups already emitted in the first pass are not repeated.
                        if(dsFound.contains(group)) continue;
                        for(Entry<String,MetricValue> entry : map.entrySet()) {
                            MetricValue val = entry.getValue();
                            if(val.getValue(now) == null) continue;
                            Map<String,Object> m = new HashMap<String,Object>();

                            m.put("agent", ip.toString());
                            m.put("dataSource", parent);
                            m.put("metricName", group);
                            m.put("metricValue", val.getValue(now));
                            m.put("lastUpdate", now - val.lastUpdate);
                            Map<String,Object> others = val.getAttributes(now);
                            if(others != null)   m.putAll(others);
                            result.add(m);
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Returns null, not an empty list, when scope or metrics is null, when there is no Merger or
     * it has no node links, or when scope names no link. Otherwise the list holds one map per
     * metric for the first end, followed by one per metric for the second. For example, metrics
     * a,b give [a at end 1, b at end 1, a at end 2, b at end 2]. A map stays empty when its end or
     * value is missing, so positions stay fixed.
     */
    public static List<Map<String,Object>> queryEndpoints(String scope, String metrics, String neighbour) {
        if(scope == null || metrics == null) return null;
        
        Merger merger = Merger.current();

        if(merger == null || !merger.hasNodeLinks()) return null;
        LinkInfo link = merger.linkInfo(scope);
        if(link == null) return null;
        
        String[] ids = metrics.split(",");
        
        List<Map<String,Object>> fromResult = new ArrayList<Map<String,Object>>();
        List<Map<String,Object>> toResult = new ArrayList<Map<String,Object>>();
        for(String id : ids) {
            Map<String,Object> fromMetric = new HashMap<String,Object>();
            fromResult.add(fromMetric);
            Map<String,Object> toMetric = new HashMap<String,Object>();
            toResult.add(toMetric);
            
            // Each end is read under its own agent's lock, taken and released once per metric.
            if(link.agent1() != null && link.ifIndex1() != null) {
                AgentAddress ip = link.agent1();
                SnmpIfNameCache ifData = agents.get(ip);
                if(ifData != null) {
                    synchronized(ifData) {
                        long now = nowMillis();
                        MetricValue val = ifData.getFlow(link.ifIndex1(),id);
                        if(val != null) {
                            Object v = val.getValue(now);
                            if(v != null) {
                                fromMetric.put("agent", ip.toString());
                                fromMetric.put("dataSource", link.ifIndex1());
                                fromMetric.put("metricName", id);
                                fromMetric.put("metricValue", v);
                                fromMetric.put("lastUpdate", now - val.lastUpdate);
                                Map<String,Object> others = val.getAttributes(now);
                                if(others != null)   fromMetric.putAll(others);
                            } 
                        }
                    }
                }
            }
            if(link.agent2() != null && link.ifIndex2() != null) {
                AgentAddress ip = link.agent2();
                SnmpIfNameCache ifData = agents.get(ip);
                if(ifData != null) {
                    synchronized(ifData) {
                        long now = nowMillis();
                        MetricValue val = ifData.getFlow(link.ifIndex2(),id);
                        if(val != null) {
                            Object v = val.getValue(now);
                            if(v != null) {
                                toMetric.put("agent", ip.toString());
                                toMetric.put("dataSource", link.ifIndex2());
                                toMetric.put("metricName", id);
                                toMetric.put("metricValue", v);
                                toMetric.put("lastUpdate", now - val.lastUpdate);
                                Map<String,Object> others = val.getAttributes(now);
                                if(others != null)   toMetric.putAll(others);
                            }
                        }
                    }
                }
            }
        }
        
        // When neighbour equals node2 of merger.link(scope), the second end's maps are placed
        // first.
        boolean swap = false;
        if(neighbour != null) {
            Map<String,Object> link2 = merger.link(scope);
            if(link2 != null) {
                if(neighbour.equals(link2.get("node2"))) swap = true;
            }
        }
        List<Map<String,Object>> result;
        if(swap) {
            result = toResult;
            result.addAll(fromResult);
        } else {
            result = fromResult;
            result.addAll(toResult);
        }
        return result;
    }
    
    // Checks that each non-empty part of match equals the sep-delimited segment of val at the same position
    static boolean matchesSegments(String val, String[] match, String sep) {
        // Walks val one segment at a time. For example, val a.b.c with sep . and match [a, empty,
        // c] is true, because an empty part accepts any segment. Extra segments in val beyond
        // match are ignored, so [a] also matches a.b.c, while a match with more parts than val has
        // segments fails once pos passes the end.
        int pos = 0;
        int len = sep.length();
        int count = match.length;
        int valLen = val.length();
        for(int i = 0; i < count; i++) {
            String part = match[i];
            // pos beyond valLen means val has no segments left for this part.
            if(pos > valLen) return false;
            int next = val.indexOf(sep, pos);
            if(next == -1) next = valLen;
            if(!part.isEmpty()) {
                int partLen = next - pos;
                // The length check comes first, so regionMatches only confirms an exact,
                // case-sensitive match of equal length.
                if(part.length() != partLen || !val.regionMatches(false, pos, part, 0, partLen)) return false;
            }
            pos = next + len;
        } 
        return true;
    }
    
    /**
     * key, value and flowN are always present. agent and dataSource are added only when the
     * aggregate has them, and values only when it holds any, boxed as Doubles in index order.
     */
    private static Map<String,Object> toFlowMap(String id, FlowAggregate flow) {
        Map<String,Object> m = new HashMap<String,Object>();
        m.put("key", id);
        m.put("value", flow.getValue());
        m.put("flowN", flow.getFlowCount());
        AgentAddress ip = flow.getAgent();
        if(ip != null) m.put("agent", ip.toString());
        String source = flow.getDataSource();
        if(source != null) m.put("dataSource", source);
        int len = flow.getValueCount();
        if(len > 0) {
            List<Object> values = new ArrayList<Object>(len);
            for(int i = 0; i < len; i++) values.add(i, Double.valueOf(flow.getValueAt(i)));
            m.put("values", values);
        }
        return m;
    }
        
    /**
     * Sorts a snapshot of the entries by value, largest first, and appends at most top of them to
     * acc, which is also returned. Collections.sort is stable, so ties keep the map's iteration
     * order. A top of 0 or less appends nothing.
     */
    static List<Map<String,Object>> appendTopEntries(List<Map<String,Object>> acc, Map<String,FlowAggregate> map, int top) {
        List<Entry<String,FlowAggregate>> entries = new ArrayList<Entry<String,FlowAggregate>>(map.entrySet());
        Collections.sort(entries, (a,b) -> Double.compare(b.getValue().getValue(), a.getValue().getValue()));
        int count = Math.min(entries.size(), top);
        for(int i = 0; i < count; i++) {
            Entry<String,FlowAggregate> entry = entries.get(i);
            acc.add(toFlowMap(entry.getKey(), entry.getValue()));
        }
        return acc;
    }

/**
 * Monitor counters associated with each sFlow agent, and expose them in
 * Prometheus format.
 *
 */
 
    private static final LongAdder bytes = new LongAdder();






    /**
     * Read once from prometheus.type (default no). When yes, writeMetric adds # TYPE lines, and
     * writeSamples groups samples by metric name so that each name gets one TYPE line.
     */
    private static final boolean PROMETHEUS_ENABLED = "yes".equalsIgnoreCase(Main.getSystemProperty("prometheus.type", "no"));
    /**
     * Prefix for sample lines from writeSamples, read from prometheus.metric.prefix; writeCounters
     * uses analyzerPrefix instead.
     */
    private static final String metricPrefix = Main.getSystemProperty("prometheus.metric.prefix", "sflow_");

    /**
     * Prefix for every line writeCounters emits, read from prometheus.analyzer.prefix with default
     * sflow_analyzer_.
     */
    private static final String analyzerPrefix = Main.getSystemProperty("prometheus.analyzer.prefix", "sflow_analyzer_");




    private static final String[] VIR_DOMAIN_STATES = {"nostate", "running", "blocked", "paused", "shutdown", "shutoff", "crashed",
            "pmsuspended"};

    /**
     * A missing key writes nothing, not even the TYPE line. For example, with the default prefix,
     * uptime 1234 and TYPE output on, it writes # TYPE sflow_analyzer_uptime_ms counter and then
     * sflow_analyzer_uptime_ms 1234, each line ended with a newline. The value is printed through
     * its toString.
     */
    private static void writeMetric(PrintWriter writer, Map<String, Object> metrics, String name,String key,String type) {
        Object value = metrics.get(key);
        if(value == null) return;
        if(PROMETHEUS_ENABLED && type != null) {
            writer.print("# TYPE ");
            writer.print(analyzerPrefix);
            writer.print(name);
            writer.print(" ");
            writer.print(type);
            writer.print("\n");
        }
        writer.print(analyzerPrefix);
        writer.print(name);
        writer.print(" ");
        writer.print(value);
        writer.print("\n");
    }

    /**
     * Output real time measurements generated by the sflow-RT analyzer in
     * Prometheus text format.
     *
     * @param writer PrintWriter to receive text
     */
    public static void writeCounters(PrintWriter writer) {
        // Maps keys of Main.getMetrics to exported names and types; each absent key is skipped on
        // its own.
        Map<String, Object> metrics = Main.getMetrics();
        writeMetric(writer,metrics,"uptime_ms","uptime","counter");
        writeMetric(writer,metrics,"agent_count","sFlowAgents","gauge");
        writeMetric(writer,metrics,"received_datagrams","sFlowDatagramsReceived","counter");
        writeMetric(writer,metrics,"received_bytes","sFlowBytesReceived","counter");
        writeMetric(writer,metrics,"parse_errors","sFlowParseErrors","counter");
        writeMetric(writer,metrics,"unsupported_version_datagrams","sFlowUnsupportedVersion","counter");
        writeMetric(writer,metrics,"discarded_datagrams","sFlowDatagramsDiscarded","counter");
        writeMetric(writer,metrics,"http_connections_current","httpConnectionsCurrent","gauge");
        writeMetric(writer,metrics,"http_connections_total","httpConnectionsTotal","counter");
        writeMetric(writer,metrics,"http_sent_messages","httpMessagesSent","counter");
        writeMetric(writer,metrics,"http_received_messages","httpMessagesReceived","counter");
        writeMetric(writer,metrics,"http_sent_bytes","httpBytesSent","counter");
        writeMetric(writer,metrics,"http_received_bytes","httpBytesReceived","counter");
        writeMetric(writer,metrics,"heap_max_bytes","heapMax","gauge");
        writeMetric(writer,metrics,"heap_used_bytes","heapUsed","gauge");
        writeMetric(writer,metrics,"gc_time_ms","gcTime","counter");
        writeMetric(writer,metrics,"gc_count","gcCount","counter");
        writeMetric(writer,metrics,"mem_total_bytes","memTotal","gauge");
        writeMetric(writer,metrics,"mem_free_bytes","memFree","gauge");
        writeMetric(writer,metrics,"cpu_time_ms","cpuTime","counter");
        writeMetric(writer,metrics,"cpu_load_system","cpuLoadSystem","gauge");
        writeMetric(writer,metrics,"cpu_load_process","cpuLoadProcess","gauge");
        writeMetric(writer,metrics,"cpu_available_cores","availableProcessors","gauge");
    }

    /**
     * One numeric value with its labels, as collected by writeSamples. The identity fields are
     * fixed at construction; label fields are set afterwards, and write leaves out any label that
     * is null.
     */
    private static final class MetricSample {
        /**
         * sanitize replaces anything other than ASCII letters, digits and underscore with an
         * underscore, so a-b.c becomes a_b_c.
         */
        final static Pattern NON_METRIC_CHARS = Pattern.compile("[^a-zA-Z0-9_]");
        final AgentAddress agent;
        final String metricName;
        final String datasource;
        final Number value;

        String host;
        String machineType;
        String osName;
        String osRelease;

        String ifName;
        Long ifSpeed;
        String ifAdminStatus;
        String ifOperStatus;
        String ifType;
        String link;

        String svcType;
        String svcName;
        String svcNamespace;

        private static String sanitize(String name) {
            Matcher m = NON_METRIC_CHARS.matcher(name);
            return m.replaceAll("_");
        }

        /**
         * Escapes backslash, double quote and newline, the characters the Prometheus text format
         * escapes in label values; a quote becomes a backslash followed by a quote. A null value
         * throws, so callers check for null first.
         */
        private static String escapeLabel(String value) {
            StringBuilder sb = new StringBuilder(value.length());
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                    case '\\':
                        sb.append("\\\\");
                        break;
                    case '"':
                        sb.append("\\\"");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    default:
                        sb.append(c);
                }
            }
            return sb.toString();
        }

        /**
         * Always declares gauge, whatever the metric; writeSamples leaves out CounterMetric values
         * before building samples.
         */
        static void writeTypeLine(String name, PrintWriter writer) {
            writer.print("# TYPE ");
            writer.print(metricPrefix);
            writer.print(sanitize(name));
            writer.print(" ");
            writer.print("gauge");
            writer.print("\n");            
        }

        /**
         * agent and datasource must be non-null, because write prints both unconditionally.
         */
        MetricSample(AgentAddress agent, String metricName, String datasource, Number value) {
            this.agent = agent;
            this.metricName = metricName;
            this.datasource = datasource;
            this.value = value;
        }

        void setHost(String host) {
            this.host = host;
        }

        void setMachineType(String machineType) {
            this.machineType = machineType;
        }

        void setOsName(String osName) {
            this.osName = osName;
        }

        void setOsRelease(String osRelease) {
            this.osRelease = osRelease;
        }

        void setIfName(String ifName) {
            this.ifName = ifName;
        }

        void setIfSpeed(Long ifSpeed) {
            this.ifSpeed = ifSpeed;
        }

        void setIfAdminStatus(String ifAdminStatus) {
            this.ifAdminStatus = ifAdminStatus;
        }

        void setIfOperStatus(String ifOperStatus) {
            this.ifOperStatus = ifOperStatus;
        }

        void setIfType(String ifType) {
            this.ifType = ifType;
        }

        void setLink(String link) {
            this.link = link;
        }

        void setSvcType(String svcType) {
            this.svcType = svcType;
        }

        void setSvcName(String svcName) {
            this.svcName = svcName;
        }

        void setSvcNamespace(String svcNamespace) {
            this.svcNamespace = svcNamespace;
        }

        /**
         * Label order is fixed: agent, datasource and host fields first, then interface labels
         * only for a datasource without a dot, then service labels only when svcType is set.
         * svc_name and svc_namespace are left out whenever svcType is null, even if they are set.
         */
        void write(PrintWriter writer) {
            writer.print(metricPrefix);
            writer.print(sanitize(metricName));
            writer.print("{");
            writer.print("agent=\"");
            writer.print(escapeLabel(agent.toString()));
            writer.print("\",");
            writer.print("datasource=\"");
            writer.print(escapeLabel(datasource));
            writer.print("\"");

            if (host != null) {
                writer.print(",host=\"");
                writer.print(escapeLabel(host));
                writer.print("\"");
            }
            if (machineType != null) {
                writer.print(",machine_type=\"");
                writer.print(escapeLabel(machineType));
                writer.print("\"");
            }
            if (osName != null) {
                writer.print(",os_name=\"");
                writer.print(escapeLabel(osName));
                writer.print("\"");
            }
            if (osRelease != null) {
                writer.print(",os_release=\"");
                writer.print(escapeLabel(osRelease));
                writer.print("\"");
            }

            // A datasource without a dot is treated as an interface index and repeated as the
            // ifindex label.
            if (datasource.indexOf('.') == -1) {
                writer.print(",ifindex=\"");
                writer.print(escapeLabel(datasource));
                writer.print("\"");
                if (ifName != null) {
                    writer.print(",ifname=\"");
                    writer.print(escapeLabel(ifName));
                    writer.print("\"");
                }
                if (link != null) {
                    writer.print(",link=\"");
                    writer.print(escapeLabel(link));
                    writer.print("\"");
                }
                // Scales to G, M or K, printing whole results without a fraction: 10000000000
                // prints 10G, 2500000000 prints 2.5G and 100000000 prints 100M. The K branch needs
                // more than 1000, so exactly 1000 prints 1000 while 1500 prints 1.5K.
                if (ifSpeed != null) {
                    writer.print(",ifspeed=\"");
                    if (ifSpeed >= 1000000000L) {
                        double s = (double) ifSpeed / 1000000000d;
                        if (s % 1d == 0d) {
                            writer.print((long) s);
                        } else {
                            writer.print(s);
                        }
                        writer.print("G");
                    } else if (ifSpeed >= 1000000L) {
                        double s = (double) ifSpeed / 1000000d;
                        if (s % 1d == 0d) {
                            writer.print((long) s);
                        } else {
                            writer.print(s);
                        }
                        writer.print("M");
                    } else if (ifSpeed > 1000L) {
                        double s = (double) ifSpeed / 1000d;
                        if (s % 1d == 0d) {
                            writer.print((long) s);
                        } else {
                            writer.print(s);
                        }
                        writer.print("K");
                    } else {
                        writer.print(ifSpeed);
                    }
                    writer.print("\"");
                }
                if (ifType != null) {
                    writer.print(",iftype=\"");
                    writer.print(escapeLabel(ifType));
                    writer.print("\"");
                }
                if (ifAdminStatus != null) {
                    writer.print(",ifadminstatus=\"");
                    writer.print(escapeLabel(ifAdminStatus));
                    writer.print("\"");
                }
                if (ifOperStatus != null) {
                    writer.print(",ifoperstatus=\"");
                    writer.print(escapeLabel(ifOperStatus));
                    writer.print("\"");
                }
            }

            // svc_name and svc_namespace are nested inside this check, so they depend on svcType.
            if (svcType != null) {
                writer.print(",svc_type=\"");
                writer.print(escapeLabel(svcType));
                writer.print("\"");
                if (svcName != null) {
                    writer.print(",svc_name=\"");
                    writer.print(escapeLabel(svcName));
                    writer.print("\"");
                }
                if (svcNamespace != null) {
                    writer.print(",svc_namespace=\"");
                    writer.print(escapeLabel(svcNamespace));
                    writer.print("\"");
                }
            }

            writer.print("} ");
            writer.print(value);
            writer.print("\n");
        }

    }

    /**
     * Write real time metric data in Promethues format.
     * 
     * @param writer output stream
     * @param scope subspace within which to write data
     * @param metricNames names of metric groups to write
     * @param filterSpec filters applied to each datasource
     */
    public static void writeSamples(PrintWriter writer, String scope, String metricNames, Map<String, String[]> filterSpec) {
        // Returns without writing anything on null arguments, on any name with a colon or dot, on
        // EDGE or CORE without a Merger, or when no agent is selected; the caller cannot tell
        // these cases apart.
        if (scope == null || metricNames == null) {
            return;
        }
        Set<String> metrics = null;
        if (!"ALL".equals(metricNames)) {
            String[] names = metricNames.split("[,;]");
            metrics = new HashSet<>();
            for (String n : names) {
                if (n.indexOf(':') != -1) {
                    // reject names that contain ':'
                    return;
                }
                if (n.lastIndexOf('.') != -1) {
                    // reject names that contain '.'
                    return;
                }
                metrics.add(n);
            }
        }
        ScopeSpec spec = parseScopeSpec(scope);
        // When the scope does not parse, the raw scope string is used as the scopeName selector.
        String scopeName = spec != null ? spec.name() : scope;
        boolean isEdge = EDGE_TYPE.equals(scopeName);
        boolean isCore = "CORE".equals(scopeName);
        Merger merger = Merger.current();
        if ((isEdge || isCore) && merger == null) {
            return;
        }
        Set<AgentAddress> agentSet = selectAgents(scope, merger, spec);
        if (agentSet.isEmpty()) {
            return;
        }
        Map filters = ThresholdSpec.parseFilters(filterSpec);
        // In SNMP mode two fallbacks below are enabled: the agent's host_name metric and the
        // per-interface ifname metric.
        boolean useSnmp = SnmpIfNameCache.isSnmpEnabled();
        List<MetricSample> samples = null;
        Map<String, List<MetricSample>> metricMap = null;
        // With TYPE lines, samples are grouped by metric name across all agents and written at the
        // end. Otherwise they are written after each agent and the list is reused.
        if (PROMETHEUS_ENABLED) {
            metricMap = new HashMap<String, List<MetricSample>>();
        } else {
            samples = new ArrayList<MetricSample>();
        }
        for (AgentAddress agentAddress : agentSet) {

            SnmpIfNameCache agentCache = agents.get(agentAddress);
            if (agentCache == null) {
                continue;
            }

            synchronized (agentCache) {

                long now = nowMillis();

                // Host name priority: a single node name from the Merger, then the cached sysName,
                // then in SNMP mode the host_name metric of datasource 2.1. With several node
                // names the Merger answer is not used.
                String hostname = null;
                Merger m = Merger.current();
                if (m != null) {
                    Set<String> hostnames = m.nodesForAgent(agentAddress);
                    if (hostnames != null && hostnames.size() == 1) {
                        hostname = (String) hostnames.toArray()[0];
                    }
                }

                // fall back to sysName if available
                if (hostname == null) {
                    hostname = agentCache.getSysName();
                }

                String machineType = null;
                String agentOsName = null;
                String agentOsRelease = null;

                if (useSnmp && hostname == null) {
                    // attempt to use host name reported by the agent
                    MetricValue mvHostName = agentCache.getFlow(VERSION, "host_name");
                    if (mvHostName instanceof StringMetric) {
                        hostname = (String) mvHostName.getValue(now);
                    }
                }

                // machine_type, os_name and os_release always come from datasource 2.1, that is
                // VERSION, and only as StringMetric values.
                MetricValue mvMachineType = agentCache.getFlow(VERSION, "machine_type");
                if (mvMachineType instanceof StringMetric) {
                    machineType = (String) mvMachineType.getValue(now);
                }

                MetricValue mvOsName = agentCache.getFlow(VERSION, "os_name");
                if (mvOsName instanceof StringMetric) {
                    agentOsName = (String) mvOsName.getValue(now);
                }

                MetricValue mvOsRelease = agentCache.getFlow(VERSION, "os_release");
                if (mvOsRelease instanceof StringMetric) {
                    agentOsRelease = (String) mvOsRelease.getValue(now);
                }

                // only include an indexName in reported sample if
                // an instance passes through the filter
                boolean useHostParent = false;
                MetricValue hostParent = null;

                Set<String> matchedMetrics = new HashSet<String>();

                // With ALL the live key set of flowsByGroup is iterated, with the cache's lock
                // held throughout.
                Iterable<String> groups = metrics != null ? metrics : agentCache.flowsByGroup.keySet();
                for (String group : groups) {

                    Map<String, MetricValue> value = agentCache.flowsByGroup.get(group);
                    if(value == null) continue;

                    for (Map.Entry<String, MetricValue> entry : value.entrySet()) {

                        String indexName = entry.getKey();
                        // EDGE skips datasources the Merger matches and CORE skips those it does
                        // not, the same rule as queryMetrics.
                        if(isEdge) {
                            // include edge ports
                            if (merger.matchesDatasourceSpec(agentAddress, indexName, spec)) {
                                continue;
                            }
                        } else if(isCore) {
                            // exlude edge ports
                            if (!merger.matchesDatasourceSpec(agentAddress, indexName, spec)) {
                                continue;
                            }
                        }

                        // apply filter
                        if (filters != null && !ThresholdSpec.filtersPass(agentAddress, agentCache, entry.getKey(), now, filters)) {
                            continue;
                        }

                        MetricValue mval = entry.getValue();

                        if (mval == null || mval instanceof CounterMetric) {
                            // skip counter metrics
                            continue;
                        }

                        Object metricValue = mval.getValue(now);
                        if (metricValue == null) {
                            continue;
                        }

                        // Only Number values become samples; string metrics such as ifname serve
                        // as labels instead.
                        if (!(metricValue instanceof Number)) {
                            continue;
                        }

                        // useHostParent and matchedMetrics drive the fallback pass after this
                        // loop.
                        useHostParent = true;
                        matchedMetrics.add(group);

                        // Only the first passing datasource's host_parent is used for the
                        // fallback.
                        if (hostParent == null) {
                            hostParent = agentCache.getFlow(entry.getKey(), "host_parent");
                        }

                        String nodeName = null;
                        String ifName = null;
                        String link = null;
                        Long ifSpeed = null;
                        String ifAdminStatus = null;
                        String ifOperStatus = null;
                        String ifType = null;

                        String svcType = null;
                        String svcName = null;
                        String svcNamespace = null;

                        if (indexName.indexOf('.') == -1) {
                            // looks like an ifindex
                            if (m != null) {
                                // A node name from the Merger replaces the agent-level host name
                                // for this sample only, and its port wins over the cache and SNMP
                                // ifName sources.
                                NodeInfo ni = m.interfacePort(agentAddress, indexName);
                                if (ni != null) {
                                    nodeName = ni.node();
                                    ifName = ni.port();
                                }
                                InterfaceLink il = merger.interfaceLink(agentAddress, indexName);
                                if (il != null) {
                                    link = il.linkName();
                                }
                            }

                            if (ifName == null) {
                                // attempt to get ifname from cache
                                ifName = agentCache.getIfName(indexName);
                            }
                            if (useSnmp && ifName == null) {
                                // attempt to get ifname from the agent's counters
                                MetricValue mvIfName = agentCache.getFlow(indexName, "ifname");
                                if (mvIfName instanceof StringMetric) {
                                    ifName = (String) mvIfName.getValue(now);
                                }
                            }

                            // Speed, type and status labels come from metrics on the same
                            // datasource that decodeGenericInterface stores as ifspeed, iftype,
                            // ifoperstatus and ifadminstatus. A missing metric, or one of another
                            // type, leaves the label out.
                            MetricValue mvIfSpeed = agentCache.getFlow(indexName, "ifspeed");
                            if (mvIfSpeed instanceof LongMetric) {
                                ifSpeed = (Long) mvIfSpeed.getValue(now);
                            }

                            MetricValue mvIfType = agentCache.getFlow(indexName, "iftype");
                            if (mvIfType instanceof StringMetric) {
                                ifType = (String) mvIfType.getValue(now);
                            }

                            MetricValue mvIfOperStatus = agentCache.getFlow(indexName, "ifoperstatus");
                            if (mvIfOperStatus instanceof StringMetric) {
                                ifOperStatus = (String) mvIfOperStatus.getValue(now);
                            }

                            MetricValue mvIfAdminStatus = agentCache.getFlow(indexName, "ifadminstatus");
                            if (mvIfAdminStatus instanceof StringMetric) {
                                ifAdminStatus = (String) mvIfAdminStatus.getValue(now);
                            }
                        } else if (indexName.startsWith("3.")) {
                            // analyze service instance
                            MetricValue mvK8sName = agentCache.getFlow(indexName, "k8s_name");
                            // Datasources beginning 3. are probed for a service name in a fixed
                            // order: k8s_name, swarm_name, systemd_service, docker_name, then
                            // vir_host_name. The first StringMetric found sets svcType.
                            if (mvK8sName instanceof StringMetric) {
                                svcType = "k8s";
                                svcName = (String) mvK8sName.getValue(now);

                                // check if this is an application pod
                                MetricValue mvK8sContainer = agentCache.getFlow(indexName, "k8s_container");
                                // A container named POD drops the whole sample through continue;
                                // any other container name replaces k8s_name as svcName.
                                if (mvK8sContainer != null && mvK8sContainer instanceof StringMetric) {
                                    String container = (String) mvK8sContainer.getValue(now);
                                    if ("POD".equals(container)) {
                                        // system service, not an application,
                                        // ignore
                                        continue;
                                    } else {
                                        // application service
                                        svcName = container;
                                    }
                                }

                                // add namespace label
                                MetricValue mvK8sNamespace = agentCache.getFlow(indexName, "k8s_namespace");
                                if (mvK8sNamespace instanceof StringMetric) {
                                    svcNamespace = (String) mvK8sNamespace.getValue(now);
                                }

                            } else {
                                MetricValue mvSwarmName = agentCache.getFlow(indexName, "swarm_name");
                                if (mvSwarmName instanceof StringMetric) {
                                    svcType = "swarm";
                                    svcName = (String) mvSwarmName.getValue(now);
                                } else {
                                    MetricValue mvSystemdService = agentCache.getFlow(indexName, "systemd_service");
                                    if (mvSystemdService instanceof StringMetric) {
                                        svcType = "systemd";
                                        svcName = (String) mvSystemdService.getValue(now);
                                    } else {
                                        MetricValue mvDockerName = agentCache.getFlow(indexName, "docker_name");
                                        if (mvDockerName instanceof StringMetric) {
                                            svcType = "docker";
                                            svcName = (String) mvDockerName.getValue(now);
                                        } else {
                                            // vir_host_name yields type jvm when a jvm_name
                                            // metric, as stored by readJvmInfo, also exists on
                                            // that datasource, and vm otherwise.
                                            MetricValue mvVir = agentCache.getFlow(indexName, "vir_host_name");
                                            if (mvVir instanceof StringMetric) {
                                                MetricValue mvJvm = agentCache.getFlow(indexName, "jvm_name");
                                                svcType = mvJvm != null ? "jvm" : "vm";
                                                if (mvVir instanceof StringMetric) {
                                                    svcName = (String) mvVir.getValue(now);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Non-Number values were skipped above, so the cast to Number holds.
                        MetricSample metricSample = new MetricSample(agentAddress, group, indexName, (Number) metricValue);
                        // The interface's own node wins over the agent's host name.
                        if(nodeName != null) {
                            metricSample.setHost(nodeName);
                        } else {
                            metricSample.setHost(hostname);
                        }
                        metricSample.setMachineType(machineType);
                        metricSample.setOsName(agentOsName);
                        metricSample.setOsRelease(agentOsRelease);

                        // interface information
                        metricSample.setIfName(ifName);
                        metricSample.setLink(link);
                        metricSample.setIfSpeed(ifSpeed);
                        metricSample.setIfAdminStatus(ifAdminStatus);
                        metricSample.setIfOperStatus(ifOperStatus);
                        metricSample.setIfType(ifType);

                        // service information
                        metricSample.setSvcType(svcType);
                        metricSample.setSvcName(svcName);
                        metricSample.setSvcNamespace(svcNamespace);

                        if (PROMETHEUS_ENABLED) {
                            List<MetricSample> list = metricMap.computeIfAbsent(metricSample.metricName,(k)->new ArrayList<MetricSample>());
                            list.add(metricSample);
                        } else {
                            samples.add(metricSample);
                        }
                    }
                }

                // Runs only with filters, after at least one sample passed, and while some
                // requested group, or with ALL any group, matched nothing. Each Number in such a
                // group, from every datasource, is emitted under the parent datasource name with
                // agent-level labels only. This pass does not skip CounterMetric values.
                if (filters != null && useHostParent && (metrics == null || metrics.size() > matchedMetrics.size())) {
                    // Generate a sample even if there were no matches over the
                    // interfaces
                    String parent = null;
                    if (hostParent != null) {
                        parent = (String) hostParent.getValue(now);
                    }
                    if (parent == null) {
                        parent = VERSION;
                    }

                    Iterable<String> missingGroups = metrics != null ? metrics : agentCache.flowsByGroup.keySet();
                    for (String group : missingGroups) {

                        Map<String, MetricValue> value = agentCache.flowsByGroup.get(group);
                        if(value == null) continue;
                        if(metrics != null && !metrics.contains(group)) continue;
                        if(matchedMetrics.contains(group)) continue;

                        for (Map.Entry<String, MetricValue> mvEntry : value.entrySet()) {
                            MetricValue mval = mvEntry.getValue();
                            Object metricValue = mval.getValue(now);
                            if (!(metricValue instanceof Number)) {
                                continue;
                            }

                            MetricSample metricSample = new MetricSample(agentAddress, group, parent, (Number) metricValue);

                            metricSample.setHost(hostname);
                            metricSample.setMachineType(machineType);
                            metricSample.setOsName(agentOsName);
                            metricSample.setOsRelease(agentOsRelease);
                            if (PROMETHEUS_ENABLED) {
                                List<MetricSample> list = metricMap.computeIfAbsent(metricSample.metricName,(k)->new ArrayList<MetricSample>());
                                list.add(metricSample);
                            } else {
                                samples.add(metricSample);
                            }
                        }
                    }
                }

            }
            // Written and cleared after each agent, outside that agent's lock, so output does not
            // hold the lock.
            if (!PROMETHEUS_ENABLED) {
                for (MetricSample metricSample : samples) {
                    metricSample.write(writer);
                }
                samples.clear();
            }
        }

        // TYPE lines appear once per metric name, in HashMap order of the names.
        if (PROMETHEUS_ENABLED) {
            for(Map.Entry<String, List<MetricSample>> metricEntry : metricMap.entrySet()) {
                MetricSample.writeTypeLine(metricEntry.getKey(),writer);
                for (MetricSample metricSample : metricEntry.getValue()) {
                    metricSample.write(writer);
                }
            }
        }

    }

    /**
     * Treats the whole remaining buffer as one captured packet of headerType. The agent and the
     * sub-agent state for subAgentId are created or refreshed, and a path state keyed by
     * sourcePort is updated with getPrevIngress() plus flowFrame. The store gets bytes equal to
     * buf.remaining() and frames 1 before PacketDecoder adds header fields, then is flushed. There
     * is no sequence check; exceptions from PacketDecoder propagate, and otherwise it returns
     * true.
     */
    public static boolean decodeDatagram(PacketDecoder.HeaderType headerType, ByteBuffer buf, final long now, final AgentId agentId, final int subAgentId, final String sourcePort, final int flowFrame) {
        SnmpIfNameCache tmpAgentCache = agents.computeIfAbsent(agentId, (k) -> {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "new agent {0}", agentId.toString());
            }
            return new SnmpIfNameCache(now);
        });
        final SnmpIfNameCache agentCache = tmpAgentCache;
        synchronized (agentCache) {
            agentCache.setLastUpdate(now);
            AgentState tmpEntry = agentCache.agentStatesByIndex.get(subAgentId);
            if (tmpEntry == null) {
                // Created with -1 for the sequence number, since this path reads none.
                tmpEntry = new AgentState(now, -1);
                agentCache.agentStatesByIndex.put(subAgentId, tmpEntry);
            } else {
                tmpEntry.setLastUpdate(now);
            }
            final AgentState entry = tmpEntry;
            entry.setAgent(agentId.getAddress());
            // sweep runs on every call, before the path state is touched.
            agentCache.sweep(agentId, now);
            EsrPathState keyPathEntry = entry.pathStates.get(sourcePort);
            if (keyPathEntry == null) {
                keyPathEntry = new EsrPathState(now, -1, 0, flowFrame, 0);
                entry.pathStates.put(sourcePort, keyPathEntry);
            } else {
                keyPathEntry.update(keyPathEntry.getPrevIngress() + flowFrame, flowFrame, 0);
            }
            final EsrPathState esrEntry = keyPathEntry;
            esrEntry.setLastUpdate(now);

            final FlowKeyStore store = new FlowKeyStore(now, agentId, agentCache, subAgentId, entry, false, esrEntry, null);
            // Counts the whole remaining buffer as the frame size and each call as one frame.
            store.put("bytes", Integer.valueOf(buf.remaining()));
            store.put("frames", ONE);

            PacketDecoder dec = new PacketDecoder(buf, store, headerType);
            dec.decodeHeaders();

            store.flush();
        }
        return true;
    }

    /**
     * Reads only the version, the address type and the agent address, and returns a Datagram
     * holding the body offset, so decodeDatagram can resume there. It returns null for an
     * unsupported version, an unknown address type or a short buffer, each counted. The datagram
     * and byte counters are updated first, so they include every rejected datagram; bytes uses
     * buf.limit(), the whole buffer, whatever the position.
     */
    public static Datagram parseHeader(ByteBuffer buf, InetAddress src) {
        datagramCounter.increment();
        bytes.add(buf.limit());
        Datagram datagram = null;
        try {

            int version = buf.getInt();

            // Versions 2, 4 and 5 share this header layout; every other version is rejected.
            switch (version) {
                case 2:
                case 4:
                case 5: {
                    int address_type = buf.getInt();
                    switch (address_type) {
                        case 1: {
                            IpV4Address agentId = new IpV4Address(buf);
                            datagram = new Datagram(version, agentId, buf.position(), src);
                        }
                        break;
                        case 2: {
                            Ipv6Address agentId = new Ipv6Address(buf);
                            datagram = new Datagram(version, agentId, buf.position(), src);
                        }
                        break;
                        default: {
                            // An unknown address type is counted in parseErrorCount, not unsupportedVersionCount.
                            parseErrorCount.increment();
                            if (LOG.isLoggable(Level.FINE)) {
                                LOG.log(Level.FINE, "sFlow header unknown address type: {0}", address_type);
                            }
                        }
                    }
                }
                break;
                default: {
                    // Only an unsupported version is counted in unsupportedVersionCount.
                    unsupportedVersionCount.increment();
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, "sFlow header unknown version: {0} from: {1}", new Object[]{version, src});
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while reading, such as BufferUnderflowException on a truncated
            // datagram, counts as a parse error and yields null.
            parseErrorCount.increment();
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "sFlow header error: {0}", e.getMessage());
            }
        }
        return datagram;
    }

/**
 * Decodes sFlow datagrams.
 */
    private static final int UNSET = -1;
    /**
     * Indexed by the protocol code of decodeMemcache; encodingName turns codes outside 0 to 2 into
     * unknown(code).
     */
    private static final String[] ENCODING_NAMES = new String[] { "OTHER", "ASCII", "BINARY" };
    private static final Pattern AGENT_ID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid>[0-9a-f]{12})$");

    /**
     * Decode an sFlow datagram. Decode errors are logged and counted.
     *
     * @param datagram sFlow datagram
     * @param buffer raw datagram
     * @param timestamp timestamp
     */
    public static void decodeDatagram(Datagram datagram, ByteBuffer buffer, long timestamp) {
        // Never throws: every exception from decoding is logged at the enabled level and counted
        // in parseErrorCount.
        try {
            // A Datagram with a version other than 2, 4 or 5 is ignored without any count by
            // decodeByVersion.
            decodeByVersion(datagram, buffer, timestamp);
        } catch (Exception e) {
            // At FINER with no exception message, the first stack frame from a com.pelnotec.rt
            // class is logged instead, which points at the decoder that failed.
            if (LOG.isLoggable(Level.FINER)) {
                String msg = e.getMessage();
                if (msg == null) {
                    for (StackTraceElement trace : e.getStackTrace()) {
                        String cls = trace.getClassName();
                        if (cls.startsWith("com.pelnotec.rt.")) {
                            LOG.log(Level.FINER, "decode datagram error, {0}", trace.toString());
                            break;
                        }
                    }
                } else {
                    LOG.log(Level.FINER, "decode datagram error, {0}", msg);
                }
            } else if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "decode datagram error: {0}", e.toString());
            }
            parseErrorCount.increment();
        }
    }

    /**
     * No default branch, so other versions do nothing; parseHeader builds Datagrams only for 2, 4
     * and 5.
     */
    private static void decodeByVersion(Datagram datagram, ByteBuffer buffer, long timestamp) throws Exception {
        switch (datagram.getVersion()) {
            case 2:
            case 4:
                decodeV2V4(datagram, buffer, timestamp);
                break;
            case 5:
                decodeV5(datagram, buffer, timestamp);
                break;
        }
    }

    /**
     * v2 and v4 carry no sub-agent id, so all their state is kept under sub-agent index 0. The
     * body offset is restored first and the header fields read; then, under the cache's lock, the
     * sub-agent state is found or created, the cache swept and the sequence checked before any
     * sample is decoded. Samples here carry no length, so an unknown sample type throws and the
     * rest of the datagram is lost.
     */
    private static void decodeV2V4(Datagram datagram, ByteBuffer buffer, long timestamp) throws Exception {
        AgentAddress agent = datagram.getAgent();
        buffer.position(datagram.getBodyOffset());
        // Fixed at 0 for every v2 and v4 datagram.
        int sourceIndex = 0;
        int sequenceNo = buffer.getInt();
        int uptime = buffer.getInt();
        int samples = buffer.getInt();

        // Lookup agent, create new agent state or update last seen time
        SnmpIfNameCache state = agents.computeIfAbsent(agent, k -> {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "new agent {0}", agent.toString());
            }
            return new SnmpIfNameCache(timestamp);
        });

        synchronized (state) {
            state.setLastUpdate(timestamp);
            // lookup the state of this source
            AgentState agentState = state.agentStatesByIndex.get(sourceIndex);

            // A new state is built from this datagram's sequence number and is never rejected;
            // only an existing state goes through isCurrent.
            boolean isNewAgentState = (agentState == null);

            if (isNewAgentState) {
                agentState = new AgentState(timestamp, sequenceNo);
                state.agentStatesByIndex.put(sourceIndex, agentState);
            } else {
                agentState.setLastUpdate(timestamp);
            }
            // sweep runs before the sequence check, so it also runs for datagrams that are then
            // skipped.
            state.sweep(agent, timestamp);

            // if the source state is not current, then skip the datagram
            if (!isNewAgentState
                    && !agentState.isCurrent(agent, state, sourceIndex, sequenceNo)) {
                // Returning inside synchronized releases the lock. The uptime and source address
                // are not updated for a skipped datagram.
                return;
            }

            agentState.setUptime(uptime);
            agentState.setSource(datagram.getSource());

            for (int sample = 0; sample < samples; sample++) {
                int sampleFormat = buffer.getInt();
                switch (sampleFormat) {
                    case 1:
                        decodeFlowSampleV2(buffer, timestamp, agent, state, sourceIndex, agentState, datagram.getVersion());
                        break;
                    case 2:
                        decodeCounterSampleV2(buffer, timestamp, agent, state, sourceIndex, agentState, datagram.getVersion());
                        break;
                    default:
                        // The message says v4 but also covers v2 datagrams.
                        throw new Exception("sFlow v4 packet_data_type=" + sampleFormat);
                }
            }
        }
    }

    /**
     * Same steps as decodeV2V4, with the sub-agent id taken from the header and a length on each
     * sample. After each sample the position is checked against the declared end: leftover bytes
     * are skipped with a FINER log, while reading past the end throws and abandons the remaining
     * samples. Samples decoded before an exception keep their effects.
     */
    private static void decodeV5(Datagram datagram, ByteBuffer buffer, long timestamp) throws Exception {
        AgentAddress agent = datagram.getAgent();
        buffer.position(datagram.getBodyOffset());
        int sourceIndex = buffer.getInt();
        int sequenceNo = buffer.getInt();
        int uptime = buffer.getInt();
        int samples = buffer.getInt();

        // Lookup agent, create new agent state or update last seen time
        SnmpIfNameCache state = agents.computeIfAbsent(agent, k -> {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "new agent {0}", agent.toString());
            }
            return new SnmpIfNameCache(timestamp);
        });

        synchronized (state) {
            state.setLastUpdate(timestamp);
            // lookup the state of this source
            AgentState agentState = state.agentStatesByIndex.get(sourceIndex);

            boolean isNewAgentState = (agentState == null);

            if (isNewAgentState) {
                agentState = new AgentState(timestamp, sequenceNo);
                state.agentStatesByIndex.put(sourceIndex, agentState);
            } else {
                agentState.setLastUpdate(timestamp);
            }
            // The source address is recorded before the sequence check, so a rejected datagram
            // still updates it, unlike in decodeV2V4.
            agentState.setSource(datagram.getSource());

            state.sweep(agent, timestamp);

            // if the source state is not current, then skip the datagram
            if (!isNewAgentState
                    && !agentState.isCurrent(agent, state, sourceIndex, sequenceNo)) {
                return;
            }

            agentState.setUptime(uptime);

            for (int sample = 0; sample < samples; sample++) {
                int dataFormat = buffer.getInt();
                int sampleLength = buffer.getInt();
                int sampleStart = buffer.position();
                // sampleEnd, taken before dispatch, lets an unknown type be skipped and lets every
                // known type be checked against its declared length.
                int sampleEnd = sampleStart + sampleLength;
                switch (dataFormat) {
                    case 1:
                        decodeFlowSample(buffer, timestamp, agent, state, sourceIndex, agentState);
                        break;
                    case 2:
                        decodeCounterSample(buffer, timestamp, agent, state, sourceIndex, agentState);
                        break;
                    case 3:
                        decodeExpandedFlowSample(buffer, timestamp, agent, state, sourceIndex, agentState);
                        break;
                    case 4:
                        decodeCounterSampleIndexed(buffer, timestamp, agent, state, sourceIndex, agentState);
                        break;
                    case 5:
                        decodeDroppedPacket(buffer, timestamp, agent, state, sourceIndex, agentState);
                        break;
                    case 17613802:
                        decodeRtMetrics(buffer, timestamp, agent, state, sourceIndex, agentState);
                        break;
                    case 17613803:
                        decodeRtFlow(buffer, timestamp, agent, state, sourceIndex, agentState);
                        break;
                    default:
                        if (LOG.isLoggable(Level.FINER)) {
                            LOG.log(Level.FINER, "bad sFlow v5 sample type {0} agent {1}",
                                    new Object[]{dataFormat, agent.toString()});
                        }
                        buffer.position(sampleEnd);
                }
                // Also reached for known types whose decoder read too much or too little.
                if (buffer.position() != sampleEnd) {
                    if (buffer.position() < sampleEnd) {
                        if (LOG.isLoggable(Level.FINER)) {
                            LOG.log(Level.FINER, "unknown data in sample {0} agent {1}",
                                    new Object[]{dataFormat, agent.toString()});
                        }
                        buffer.position(sampleEnd);
                    } else {
                        throw new Exception("bad record length for sample " + dataFormat);
                    }
                }
            }
        }
    }

    /**
     * Maps drop-reason codes to names: 0 to 15 and 256 to 372 have fixed names, and any other code
     * becomes unknown_code_N, so 99 gives unknown_code_99. Used for dropped-packet samples and for
     * the discard reasons in v5 interface fields.
     */
    static final String reasonName(int code) {
        switch (code) {
            case 0:
                return "net_unreachable";
            case 1:
                return "host_unreachable";
            case 2:
                return "protocol_unreachable";
            case 3:
                return "port_unreachable";
            case 4:
                return "frag_needed";
            case 5:
                return "src_route_failed";
            case 6:
                return "dst_net_unknown";
            case 7:
                return "dst_host_unknown";
            case 8:
                return "src_host_isolated";
            case 9:
                return "dst_net_prohibited";
            case 10:
                return "dst_host_prohibited";
            case 11:
                return "dst_net_tos_unreachable";
            case 12:
                return "dst_host_tos_unreacheable";
            case 13:
                return "comm_admin_prohibited";
            case 14:
                return "host_precedence_violation";
            case 15:
                return "precedence_cutoff";
            case 256:
                return "unknown";
            case 257:
                return "ttl_exceeded";
            case 258:
                return "acl";
            case 259:
                return "no_buffer_space";
            case 260:
                return "red";
            case 261:
                return "traffic_shaping";
            case 262:
                return "pkt_too_big";
            case 263:
                return "src_mac_is_multicast";
            case 264:
                return "vlan_tag_mismatch";
            case 265:
                return "ingress_vlan_filter";
            case 266:
                return "ingress_spanning_tree_filter";
            case 267:
                return "port_list_is_empty";
            case 268:
                return "port_loopback_filter";
            case 269:
                return "blackhole_route";
            case 270:
                return "non_ip";
            case 271:
                return "uc_dip_over_mc_dmac";
            case 272:
                return "dip_is_loopback_address";
            case 273:
                return "sip_is_mc";
            case 274:
                return "sip_is_loopback_address";
            case 275:
                return "ip_header_corrupted";
            case 276:
                return "ipv4_sip_is_limited_bc";
            case 277:
                return "ipv6_mc_dip_reserved_scope";
            case 278:
                return "ipv6_mc_dip_interface_local_scope";
            case 279:
                return "unresolved_neigh";
            case 280:
                return "mc_reverse_path_forwarding";
            case 281:
                return "non_routable_packet";
            case 282:
                return "decap_error";
            case 283:
                return "overlay_smac_is_mc";
            case 284:
                return "unknown_l2";
            case 285:
                return "unknown_l3";
            case 286:
                return "unknown_l3_exception";
            case 287:
                return "unknown_buffer";
            case 288:
                return "unknown_tunnel";
            case 289:
                return "unknown_l4";
            case 290:
                return "sip_is_unspecified";
            case 291:
                return "mlag_port_isolation";
            case 292:
                return "blackhole_arp_neigh";
            case 293:
                return "src_mac_is_dmac";
            case 294:
                return "dmac_is_reserved";
            case 295:
                return "sip_is_class_e";
            case 296:
                return "mc_dmac_mismatch";
            case 297:
                return "sip_is_dip";
            case 298:
                return "dip_is_local_network";
            case 299:
                return "dip_is_link_local";
            case 300:
                return "overlay_smac_is_dmac";
            case 301:
                return "egress_vlan_filter";
            case 302:
                return "uc_reverse_path_forwarding";
            case 303:
                return "split_horizon";
            case 304:
                return "locked_port";
            case 305:
                return "dmac_filter";
            case 306:
                return "blackhole_nexthop";
            case 307:
                return "vxlan_parsing";
            case 308:
                return "llc_snap_parsing";
            case 309:
                return "vlan_parsing";
            case 310:
                return "pppoe_ppp_parsing";
            case 311:
                return "mpls_parsing";
            case 312:
                return "arp_parsing";
            case 313:
                return "ip_1_parsing";
            case 314:
                return "ip_n_parsing";
            case 315:
                return "gre_parsing";
            case 316:
                return "udp_parsing";
            case 317:
                return "tcp_parsing";
            case 318:
                return "ipsec_parsing";
            case 319:
                return "sctp_parsing";
            case 320:
                return "dccp_parsing";
            case 321:
                return "gtp_parsing";
            case 322:
                return "esp_parsing";
            case 323:
                return "unknown_parsing";
            case 324:
                return "pkt_too_small";
            case 325:
                return "unhandled_proto";
            case 326:
                return "ipv6disabled";
            case 327:
                return "invalid_proto";
            case 328:
                return "ip_noproto";
            case 329:
                return "skb_csum";
            case 330:
                return "skb_ucopy_fault";
            case 331:
                return "dev_ready";
            case 332:
                return "dev_hdr";
            case 333:
                return "dup_frag";
            case 334:
                return "skb_gso_seg";
            case 335:
                return "reverse_path_forwarding";
            case 336:
                return "icmp_parsing";
            case 337:
                return "tcp_md5notfound";
            case 338:
                return "tcp_md5unexpected";
            case 339:
                return "tcp_md5failure";
            case 340:
                return "tcp_flags";
            case 341:
                return "tcp_zerowindow";
            case 342:
                return "tcp_old_data";
            case 343:
                return "tcp_overwindow";
            case 344:
                return "tcp_ofomerge";
            case 345:
                return "tcp_rfc7323_paws";
            case 346:
                return "tcp_invalid_sequence";
            case 347:
                return "tcp_reset";
            case 348:
                return "tcp_invalid_syn";
            case 349:
                return "tcp_close";
            case 350:
                return "tcp_fastopen";
            case 351:
                return "tcp_old_ack";
            case 352:
                return "tcp_too_old_ack";
            case 353:
                return "tcp_ack_unsent_data";
            case 354:
                return "tcp_ofo_queue_prune";
            case 355:
                return "tcp_ofo_drop";
            case 356:
                return "tcp_minttl";
            case 357:
                return "ipv6_bad_exthdr";
            case 358:
                return "ipv6_ndisc_frag";
            case 359:
                return "ipv6_ndisc_hop_limit";
            case 360:
                return "ipv6_ndisc_bad_code";
            case 361:
                return "ipv6_ndisc_bad_options";
            case 362:
                return "ipv6_ndisc_ns_otherhost";
            case 363:
                return "tap_filter";
            case 364:
                return "tap_txfilter";
            case 365:
                return "tc_ingress";
            case 366:
                return "tc_egress";
            case 367:
                return "xdp";
            case 368:
                return "cpu_backlog";
            case 369:
                return "bpf_cgroup_egress";
            case 370:
                return "xfrm_policy";
            case 371:
                return "socket_filter";
            case 372:
                return "bgp_flowspec";
            default:
                return "unknown_code_" + Integer.toString(code);
        }
    }

    /**
     * Keeps drop state in notificationSources, keyed by formatPair(srcId, dstId), apart from the
     * pathStates of flow samples. This is the only call here that builds a FlowKeyStore with true
     * as its sixth argument. Interface indexes are added only when positive, as unsigned strings.
     * The flow records are always read, so the buffer stays aligned, but the store is flushed only
     * when the sequence check passed.
     */
    private static void decodeDroppedPacket(ByteBuffer buffer, long timestamp, AgentAddress agent,
            SnmpIfNameCache state, int sourceIndex, AgentState agentState) throws Exception {
        buffer.position();
        int seqNo = buffer.getInt();
        int srcId = buffer.getInt();
        int dstId = buffer.getInt();
        int prevCount = buffer.getInt();
        int inputIfIndex = buffer.getInt();
        int outputIfIndex = buffer.getInt();
        int reasonCode = buffer.getInt();
        int pktCount = 1;
        int pktSkipped = seqNo;

        // For example, srcId 0 and dstId 7 give key 7, and srcId 1 with dstId 7 gives 1.7.
        final String esrPath = formatPair(srcId, dstId);

        EsrPathState esr = agentState.notificationSources.get(esrPath);
        boolean validSeq = true;
        if (esr == null) {
            esr = new EsrPathState(timestamp, seqNo,
                    pktSkipped, pktCount, prevCount);
            agentState.notificationSources.put(esrPath, esr);
        } else {
            // An out-of-sequence drop resets the state instead of updating it.
            validSeq = esr.checkSequence(seqNo);
            if (validSeq) {
                esr.update(pktSkipped, pktCount, prevCount);
            } else {
                esr.reset(pktSkipped, pktCount, prevCount);
            }
        }
        esr.setLastUpdate(timestamp);
        FlowKeyStore flow = new FlowKeyStore(timestamp, agent, state, sourceIndex,
                agentState, true, esr, esrPath);
        flow.put("reason", reasonName(reasonCode));
        // An index with bit 31 set is negative as an int and is left out.
        if (inputIfIndex > 0) {
            flow.put("inputifindex", Long.toString(unsignedInt(inputIfIndex)));
        }
        if (outputIfIndex > 0) {
            flow.put("outputifindex", Long.toString(unsignedInt(outputIfIndex)));
        }
        // Reads the nested flow records into the same store that holds the reason and interface
        // keys.
        decodeFlowRecords(buffer, flow, agent);
        if (validSeq) {
            flow.flush();
        }
    }

    /**
     * Reads a named datasource, then a list of typed name and value pairs, passing each to the
     * sampler's gauge under that datasource; rtCounter is always false here. Lengths over 64 (255
     * for string values) only log at FINE, while lengths over 512 throw. The datasource and each
     * name must pass MetricNameValidator or the sample throws, and values already passed to gauge
     * stay.
     */
    private static void decodeRtMetrics(ByteBuffer buffer, long timestamp, AgentAddress agent,
            SnmpIfNameCache state, int sourceIndex, AgentState agentState) throws Exception {
        int dsNameLen = buffer.getInt();
        if (dsNameLen > 64) {
            if (dsNameLen > 512) {
                throw new Exception("dsNameLen = " + dsNameLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad rtmetric datasource name length {0} > 64", dsNameLen);
            }
        }
        byte[] dsNameBytes = readPaddedBytes(buffer, dsNameLen);
        // Names are decoded as US-ASCII, and a String built with that charset name replaces bytes
        // it cannot map rather than failing.
        String datasource = new String(dsNameBytes, "US-ASCII");
        if (!MetricNameValidator.isValidDatasource(datasource)) {
            throw new Exception("bad rtmetric datasource=" + datasource);
        }

        // New datasources start their CounterSampler at 0, since no sequence number is read here.
        int initialValue = 0;
        final boolean rtCounter = false;
        CounterSampler csamp = agentState.rtMetricsByName.get(datasource);

        if (csamp == null) {
            csamp = new CounterSampler(timestamp, initialValue);
            agentState.rtMetricsByName.put(datasource, csamp);
        } else {
            // An existing sampler is only touched; there is no sequence check for these samples.
            csamp.touch(timestamp);
        }

        csamp.setLastUpdate(timestamp);

        int metricCount = buffer.getInt();
        for (int m = 0; m < metricCount; m++) {
            int metricNameLen = buffer.getInt();
            if (metricNameLen > 64) {
                if (metricNameLen > 512) {
                    throw new Exception("metricNameLen = " + metricNameLen);
                }
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "bad rtmetric name length {0} > 64", metricNameLen);
                }
            }
            byte[] nameBytes = readPaddedBytes(buffer, metricNameLen);

            String metricName = new String(nameBytes, "US-ASCII");
            if (!MetricNameValidator.isValidName(metricName)) {
                throw new Exception("bad rtmetric name=" + metricName);
            }

            int metricType = buffer.getInt();
            // Metric values have no per-value length, so an unknown type cannot be skipped and
            // throws. Type 1 is widened as unsigned, type 2 is kept as read, and 3 to 6 keep their
            // signed or floating values.
            switch (metricType) {
                case 0:
                    int byteLen = buffer.getInt();
                    if (byteLen > 255) {
                        if (byteLen > 512) {
                            throw new Exception("metricValueLen = " + byteLen);
                        }
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, "bad rtmetric value length {0} > 64", byteLen);
                        }
                    }
                    byte[] valueBytes = readPaddedBytes(buffer, byteLen);
                    // String values are decoded as UTF-8, while names use US-ASCII.
                    String value = new String(valueBytes, "UTF-8");
                    csamp.gauge(state, agent, sourceIndex, datasource,
                            metricName, value, timestamp, rtCounter);
                    break;
                case 1:
                    int u32 = buffer.getInt();
                    csamp.gauge(state, agent, sourceIndex, datasource,
                            metricName, Integer.toUnsignedLong(u32), timestamp, rtCounter);
                    break;
                case 2:
                    long u64 = buffer.getLong();
                    csamp.gauge(state, agent, sourceIndex, datasource,
                            metricName, u64, timestamp, rtCounter);
                    break;
                case 3:
                    int s32 = buffer.getInt();
                    csamp.gauge(state, agent, sourceIndex, datasource,
                            metricName, s32, timestamp, rtCounter);
                    break;
                case 4:
                    long s64 = buffer.getLong();
                    csamp.gauge(state, agent, sourceIndex, datasource,
                            metricName, s64, timestamp, rtCounter);
                    break;
                case 5:
                    float f = buffer.getFloat();
                    csamp.gauge(state, agent, sourceIndex, datasource,
                            metricName, f, timestamp, rtCounter);
                    break;
                case 6:
                    double d = buffer.getDouble();
                    csamp.gauge(state, agent, sourceIndex, datasource,
                            metricName, d, timestamp, rtCounter);
                    break;
                default:
                    throw new Exception("bad rtmetric type=" + metricType);
            }
        }
    }

    /**
     * Applies the same datasource rules as decodeRtMetrics. A packet count and a skip count then
     * update the datasource's entry in rtFlowsByName, and typed attributes go into a FlowKeyStore
     * that is always flushed with requests set to 1. There is no sequence check, and an unknown
     * attribute type throws because the value has no length to skip.
     */
    private static void decodeRtFlow(ByteBuffer buffer, long timestamp, AgentAddress agent,
            SnmpIfNameCache state, int sourceIndex, AgentState agentState) throws Exception {
        int dsNameLen = buffer.getInt();
        if (dsNameLen > 64) {
            if (dsNameLen > 512) {
                throw new Exception("dsNameLen = " + dsNameLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad rtflow datasource name length {0} > 64", dsNameLen);
            }
        }
        byte[] dsNameBytes = readPaddedBytes(buffer, dsNameLen);
        String datasource = new String(dsNameBytes, "US-ASCII");
        if (!MetricNameValidator.isValidDatasource(datasource)) {
            throw new Exception("bad rtflows datasource=" + datasource);
        }

        int pktCount = buffer.getInt();
        int pktSkipped = buffer.getInt();
        int prevCount = 0;
        int bytes = 0;
        EsrPathState esr = agentState.rtFlowsByName.get(datasource);
        if (esr == null) {
            // A new entry gets 0 in the place where flow samples pass their sequence number.
            esr = new EsrPathState(timestamp, bytes, pktSkipped, pktCount, prevCount);
            agentState.rtFlowsByName.put(datasource, esr);
        } else {
            int skip = pktSkipped;
            // A zero skip on an existing entry becomes getPrevIngress() plus pktCount: a previous
            // value of 100 with pktCount 10 gives 110.
            if (skip == 0) {
                skip = esr.getPrevIngress() + pktCount;
            }
            esr.update(skip, pktCount, prevCount);
        }
        esr.setLastUpdate(timestamp);

        FlowKeyStore flow = new FlowKeyStore(timestamp, agent, state, sourceIndex,
                agentState, false, esr, datasource);

        int attrCount = buffer.getInt();
        for (int a = 0; a < attrCount; a++) {
            int attrNameLen = buffer.getInt();
            if (attrNameLen > 64) {
                if (attrNameLen > 512) {
                    throw new Exception("attributeNameLen = " + attrNameLen);
                }
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "bad rtflow attribute name length {0} > 64", attrNameLen);
                }
            }
            byte[] nameBytes = readPaddedBytes(buffer, attrNameLen);
            String attrName = new String(nameBytes, "UTF-8");
            if (!MetricNameValidator.isValidName(attrName)) {
                throw new Exception("bad rtflow attribute name=" + attrName);
            }

            Object attrValue = null;
            int attrType = buffer.getInt();
            // Type 1 reads a MAC address plus two reserved bytes through readMacAddress, and type
            // 4 is an unsigned 32-bit value widened to long.
            switch (attrType) {
                case 0:
                    int byteLen = buffer.getInt();
                    if (byteLen > 255) {
                        if (byteLen > 512) {
                            throw new Exception("attributeValueLen = " + byteLen);
                        }
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, "bad rtflow attribute value length {0} > 64", byteLen);
                        }
                    }
                    byte[] valueBytes = readPaddedBytes(buffer, byteLen);
                    attrValue = new String(valueBytes, "UTF-8");
                    break;
                case 1:
                    attrValue = readMacAddress(buffer);
                    break;
                case 2:
                    attrValue = new IpV4Address(buffer);
                    break;
                case 3:
                    attrValue = new Ipv6Address(buffer);
                    break;
                case 4:
                    attrValue = unsignedInt(buffer.getInt());
                    break;
                case 5:
                    attrValue = buffer.getLong();
                    break;
                case 6:
                    attrValue = buffer.getFloat();
                    break;
                case 7:
                    attrValue = buffer.getDouble();
                    break;
                default:
                    throw new Exception("bad rtflow attribute type=" + attrType);
            }
            flow.put(attrName, attrValue);
        }
        // requests is set last, after every attribute, so an attribute named requests is
        // overwritten by this value.
        flow.put("requests", ONE);
        flow.flush();

    }

    private static final LongAdder PACKET_COUNTER = new LongAdder();

    private static final LongAdder SAMPLE_COUNTER = new LongAdder();








    static final int MAX_RECORDS = 100000;



    public static final String GAUGE_TYPE = "gauge";

    private static final int NOT_SET = -1;


    /**
     * Indexed by the status code in memcacheStatusName; codes past the end become unknown(code).
     */
    private static final String[] STATUS_NAMES2 = new String[] { "UNKNOWN", "OK", "ERROR", "CLIENT_ERROR",
            "SERVER_ERROR", "STORED", "NOT_STORED", "EXISTS", "NOT_FOUND", "DELETED" };

    /**
     * Indexed by the status code in appStatusName; codes outside the table become unknown(code).
     */
    private static final String[] STATUS_NAMES = new String[] { "SUCCESS", "OTHER", "TIMEOUT", "INTERNAL_ERROR", "BAD_REQUEST",
            "FORBIDDEN", "TOO_LARGE", "NOT_IMPLEMENTED", "NOT_FOUND", "UNAVAILABLE", "UNAUTHORIZED" };





    public static final String MACHINE_TYPE = "machine_type";


    /**
     * Named codepoints get the number in parentheses, so 46 gives ef(46); any other value is just
     * its number, so 3 gives 3.
     */
    static String dscpName(int dscp) {
        String name = switch (dscp) {
            case 0 -> "be";
            case 1 -> "le";
            case 8 -> "cs1";
            case 10 -> "af11";
            case 12 -> "af12";
            case 14 -> "af13";
            case 16 -> "cs2";
            case 18 -> "af21";
            case 20 -> "af22";
            case 22 -> "af23";
            case 24 -> "cs3";
            case 26 -> "af31";
            case 28 -> "af32";
            case 30 -> "af33";
            case 32 -> "cs4";
            case 34 -> "af41";
            case 36 -> "af42";
            case 38 -> "af43";
            case 40 -> "cs5";
            case 44 -> "voice-admit";
            case 46 -> "ef";
            case 48 -> "cs6";
            case 56 -> "cs7";
            default -> null;
        };
        return name != null ? name + "(" + dscp + ")" : Integer.toString(dscp);
    }

    /*
     * Decodes an sFlow v2/v4 flow sample
     */
    private static void decodeFlowSampleV2(ByteBuffer buf, long time, AgentAddress agent, SnmpIfNameCache ifNames,
            int subAgentId, AgentState agentState, int sFlowVersion) throws Exception {

        // Fields are read in wire order, and the path state is found or created before the
        // interfaces are read. The source id packs a type in its top byte and an index in the low
        // 24 bits, so 0x00000003 gives path 3.
        int flowSequenceNumber = buf.getInt();
        int source = buf.getInt();
        int sourceType = getTopByte(source);
        int sourceIndex = lower24Bits(source);
        String path = formatPair(sourceType, sourceIndex);

        int samplingRate = buf.getInt();
        int samplePool = buf.getInt();
        int drops = buf.getInt();

        EsrPathState pathState = agentState.pathStates.get(path);
        // The first sample for a path always counts as in sequence.
        boolean sequenceOK = true;
        if (pathState == null) {
            pathState = new EsrPathState(time, flowSequenceNumber, samplePool, samplingRate, drops);
            agentState.pathStates.put(path, pathState);
        } else {
            sequenceOK = pathState.checkSequence(flowSequenceNumber);
            if (sequenceOK) {
                pathState.update(samplePool, samplingRate, drops);
            } else {
                pathState.reset(samplePool, samplingRate, drops);
            }
        }
        pathState.setLastUpdate(time);
        FlowKeyStore flow = new FlowKeyStore(
                time,
                agent,
                ifNames,
                subAgentId,
                agentState,
                false,
                pathState,
                path);

        int inputIf = buf.getInt();
        // An input of 0 is stored as unknown; every other value as an unsigned decimal string.
        flow.put("inputifindex", 0 == inputIf ? UNKNOWN_VALUE : Long.toString(unsignedInt(inputIf)));

        int outIf = buf.getInt();
        // Bit 31 of the v2/v4 output field marks a multiple-interface value whose low 31 bits are
        // the count, so 0x80000003 stores multiple with outputifcount 3. In single form,
        // 0x3fffffff is stored as internal.
        boolean singleOut = (0x80000000 & outIf) == 0;
        if (singleOut) {
            flow.put("outputifindex", 0 == outIf ? UNKNOWN_VALUE
                    : 0x3fffffff == outIf ? "internal"
                            : Long.toString(unsignedInt(outIf)));
        } else {
            flow.put("outputifindex", MULTIPLE_VALUE);
            flow.put("outputifcount", Integer.valueOf(0x7fffffff & outIf));
        }

        // Direction is set only for interface sources (type 0) with a non-zero index. When input
        // and output are the same interface, the path state's direction(time) decides, and only
        // ingress or egress is kept. Otherwise the side matching the source index wins and its
        // time is recorded on the path state, and a side reported as internal gives the opposite
        // direction.
        if (sourceType == 0 && sourceIndex != 0) {
            if (singleOut && inputIf == outIf) {
                if (sourceIndex == inputIf) {
                    String direction = pathState.direction(time);
                    if ("ingress".equals(direction) || "egress".equals(direction)) {
                        flow.put("direction", direction);
                    }
                }
            } else {
                if (sourceIndex == inputIf) {
                    pathState.setLastIngressTime(time);
                    flow.put("direction", "ingress");
                } else if (singleOut && sourceIndex == outIf) {
                    pathState.setLastEgressTime(time);
                    flow.put("direction", "egress");
                } else if ("internal".equals(flow.get("inputifindex"))) {
                    flow.put("direction", "egress");
                } else if ("internal".equals(flow.get("outputifindex"))) {
                    flow.put("direction", "ingress");
                }
            }
        }

        // Exactly one packet description follows; an unknown one throws, since it has no length to
        // skip.
        int packetDataTypeCode = buf.getInt();
        switch (packetDataTypeCode) {
            case 1:
                decodeSampledHeader(buf, flow, sFlowVersion);
                break;
            case 2:
                decodeIpv4(buf, flow);
                break;
            case 3:
                decodeIpv6(buf, flow);
                break;
            default:
                throw new Exception("sFlow v4 packet_data_type=" + packetDataTypeCode);
        }

        // Extended records here also have no lengths, so an unknown code throws.
        int extendedDataCount = buf.getInt();
        for (int i = 0; i < extendedDataCount; i++) {
            int extendedDataCode = buf.getInt();
            switch (extendedDataCode) {
                case 1:
                    decodeVlan(buf, flow);
                    break;
                case 2:
                    decodeExtendedRouter(buf, flow);
                    break;
                case 3:
                    decodeExtendedGateway(buf, flow, sFlowVersion);
                    break;
                case 4:
                    decodeUsers(buf, flow, sFlowVersion);
                    break;
                case 5:
                    decodeUrl(buf, flow, sFlowVersion);
                    break;
                default:
                    throw new Exception("sFlow v2/4 extended_data_type=" + extendedDataCode);
            }
        }

        // The sample is fully read even when out of sequence, so later samples in the datagram
        // stay aligned; only the flush is skipped.
        if (sequenceOK) {
            flow.flush();
        }
    }

    /**
     * Each v5 flow record has a format and a byte length. Known formats are decoded and unknown
     * ones skipped by length; afterwards the position is set to the record end, skipping leftovers
     * with a FINER log, while an overrun throws. Records go into one store in wire order, so a
     * later record can read keys an earlier one set, as decodeIpv4 does with bytes.
     */
    private static void decodeFlowRecords(ByteBuffer buf, FlowKeyStore flow, AgentAddress agent) throws Exception {
        int recordCount = buf.getInt();
        for (int i = 0; i < recordCount; i++) {
            int enterprise_format = buf.getInt();
            int recordLength = buf.getInt();
            int recordEnd = buf.position() + recordLength;
            switch (enterprise_format) {
                case 1:
                    // v5 records are decoded as version 5, which reads the stripped field.
                    decodeSampledHeader(buf, flow, 5);
                    break;
                case 2:
                    decodeEthernetFrame(buf, flow);
                    break;
                case 3:
                    decodeIpv4(buf, flow);
                    break;
                case 4:
                    decodeIpv6(buf, flow);
                    break;
                case 1001:
                    decodeVlan(buf, flow);
                    break;
                case 1002:
                    decodeExtendedRouter(buf, flow);
                    break;
                case 1003:
                    decodeExtendedGateway(buf, flow, 5);
                    break;
                case 1004:
                    decodeUsers(buf, flow, 5);
                    break;
                case 1005:
                    decodeUrl(buf, flow, 5);
                    break;
                case 1006:
                    decodeExtendedMpls(buf, flow);
                    break;
                case 1007:
                    decodeExtendedNat(buf, flow);
                    break;
                case 1008:
                    decodeMplsTunnel(buf, flow);
                    break;
                case 1009:
                    decodeMplsVc(buf, flow);
                    break;
                case 1010:
                    decodeMplsFtn(buf, flow);
                    break;
                case 1011:
                    decodeMplsFec(buf, flow);
                    break;
                case 1012:
                    decodeVlanTunnel(buf, flow);
                    break;
                case 1013:
                    decodeCipherSuite(buf, flow);
                    break;
                case 1014:
                    decodeWifiStats(buf, flow);
                    break;
                case 1015:
                    decodeWifiStatsExt(buf, flow);
                    break;
                case 1016:
                    skipRecords(buf, flow);
                    break;
                case 1020:
                    decodeNatPorts(buf, flow);
                    break;
                case 1021:
                    decodeOutputMac(buf, flow);
                    break;
                case 1022:
                    decodeInputMac(buf, flow);
                    break;
                case 1023:
                    decodeSampledIpv4Input(buf, flow);
                    break;
                case 1024:
                    decodeSampledIpv4Output(buf, flow);
                    break;
                case 1025:
                    decodeSampledIpv6Input(buf, flow);
                    break;
                case 1026:
                    decodeSampledIpv6Output(buf, flow);
                    break;
                case 1027:
                    decodeOutputHeaderOffset(buf, flow);
                    break;
                case 1028:
                    decodeInputHeaderOffset(buf, flow);
                    break;
                case 1029:
                    decodeOutputVni(buf, flow);
                    break;
                case 1030:
                    decodeInputVni(buf, flow);
                    break;
                case 1036:
                    decodeQueueIndex(buf, flow);
                    break;
                case 1037:
                    decodeAcl(buf, flow);
                    break;
                case 1038:
                    decodeFunction(buf, flow);
                    break;
                case 1039:
                    decodeTransitDelay(buf, flow);
                    break;
                case 1040:
                    decodeQueueDepth(buf, flow);
                    break;
                case 1041:
                    decodeHwTrap(buf, flow);
                    break;
                case 1042:
                    decodeLongField(buf, flow);
                    break;
                case 1043:
                    decodeLinuxDropReason(buf, flow);
                    break;
                case 2100:
                    decodeSocketIpv4(buf, flow);
                    break;
                case 2101:
                    decodeSocketIpv6(buf, flow);
                    break;
                case 2102:
                    decodeProxyIpv4(buf, flow);
                    break;
                case 2103:
                    decodeProxyIpv6(buf, flow);
                    break;
                case 2200:
                    decodeMemcache(buf, flow);
                    break;
                case 2202:
                    decodeApp(buf, flow);
                    break;
                case 2206:
                    decodeHttpRequest(buf, flow);
                    break;
                case 2207:
                    decodeHttpProxy(buf, flow);
                    break;
                case 2209:
                    decodeTcpInfo(buf, flow);
                    break;
                case 2210:
                    decodeSwitchPorts(buf, flow);
                    break;
                default:
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.log(Level.FINER, "unknown sFlow v5 flow record type {0} agent {1}",
                                new Object[] { enterprise_format, agent.toString() });
                    }
                    buf.position(recordEnd);
                    break;
            }
            // The end check also covers the unknown-format branch, which has already moved to
            // recordEnd.
            if (buf.position() != recordEnd) {
                if (buf.position() >= recordEnd) {
                    throw new Exception("bad record length for flow " + enterprise_format);
                } else {
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.log(Level.FINER, "unknown data in flow record {0} agent {1}",
                                new Object[] { enterprise_format, agent.toString() });
                    }
                    buf.position(recordEnd);
                }
            }
        }
    }

    /*
     * Decodes an sFlow v5 flow sample with packed interface indexes
     */
    private static void decodeFlowSample(ByteBuffer buf, long time, AgentAddress agent, SnmpIfNameCache ifNames,
            int subAgentId, AgentState agentState) throws Exception {

        // Same as decodeFlowSampleV2 up to the path state. Here each interface field carries a
        // format in its top two bits and a value in the low 30: 0x40000005 is format 1, a discard
        // with reason value 5, and 0x80000004 is format 2, four interfaces.
        int flowSequenceNumber = buf.getInt();
        int source = buf.getInt();
        int sourceType = getTopByte(source);
        int sourceIndex = lower24Bits(source);
        String path = formatPair(sourceType, sourceIndex);

        int samplingRate = buf.getInt();
        int samplePool = buf.getInt();
        int drops = buf.getInt();

        EsrPathState pathState = agentState.pathStates.get(path);
        boolean sequenceOK = true;
        if (pathState == null) {
            pathState = new EsrPathState(time, flowSequenceNumber, samplePool, samplingRate, drops);
            agentState.pathStates.put(path, pathState);
        } else {
            sequenceOK = pathState.checkSequence(flowSequenceNumber);
            if (sequenceOK) {
                pathState.update(samplePool, samplingRate, drops);
            } else {
                pathState.reset(samplePool, samplingRate, drops);
            }
        }
        pathState.setLastUpdate(time);
        int inputIf = buf.getInt();
        // Unsigned shift then mask, so the format is always 0 to 3 even when bit 31 is set.
        int inputFormat = (inputIf >>> 30) & 3;
        int inputValue = (inputIf & 0x3fffffff);
        int outIf = buf.getInt();
        int outputFormat = (outIf >>> 30) & 3;
        int outputValue = (outIf & 0x3fffffff);

        // With dsEntityToPort, a type-2 source is re-keyed to the interface path of its input
        // value. A new interface path starts from zeros; an existing one has copyFrom called with
        // the type-2 state. The sequence check already ran against the type-2 state, so sequenceOK
        // still reflects that state.
        if (dsEntityToPort && sourceType == 2) {
            sourceType = 0;
            sourceIndex = inputValue;
            EsrPathState prevState = pathState;
            path = formatPair(sourceType, sourceIndex);
            pathState = agentState.pathStates.get(path);
            if (pathState == null) {
                pathState = new EsrPathState(time, 0, 0, 0, 0);
                agentState.pathStates.put(path, pathState);
            } else {
                pathState.copyFrom(prevState);
            }
        }

        FlowKeyStore flow = new FlowKeyStore(
                time,
                agent,
                ifNames,
                subAgentId,
                agentState,
                false,
                pathState,
                path);

        // Format 3 stores no input keys at all.
        switch (inputFormat) {
            case 0:
                flow.put("inputifindex", 0 == inputValue ? UNKNOWN_VALUE
                        : 0x3fffffff == inputValue ? "internal" : Long.toString(unsignedInt(inputValue)));
                break;
            case 1:
                flow.put("inputifindex", DISCARD_VALUE);
                flow.put("inputdiscardreason", reasonName(inputValue));
                break;
            case 2:
                flow.put("inputifindex", MULTIPLE_VALUE);
                flow.put("inputifcount", Long.toString(unsignedInt(inputValue)));
                break;
        }
        switch (outputFormat) {
            case 0:
                flow.put("outputifindex", 0 == outputValue ? UNKNOWN_VALUE
                        : 0x3fffffff == outputValue ? "internal" : Long.toString(unsignedInt(outputValue)));
                break;
            case 1:
                flow.put("outputifindex", DISCARD_VALUE);
                flow.put("outputdiscardreason", reasonName(outputValue));
                break;
            case 2:
                flow.put("outputifindex", MULTIPLE_VALUE);
                flow.put("outputifcount", Long.valueOf(unsignedInt(outputValue)));
                break;
        }
        // Same direction rules as decodeFlowSampleV2, except that only a format-0 side can match
        // the source index.
        if (sourceType == 0 && sourceIndex != 0) {
            if (inputFormat == 0 && outputFormat == 0 && inputValue == outputValue) {
                if (sourceIndex == inputValue) {
                    String direction = pathState.direction(time);
                    if ("ingress".equals(direction) || "egress".equals(direction)) {
                        flow.put("direction", direction);
                    }
                }
            } else {
                if (inputFormat == 0 && sourceIndex == inputValue) {
                    pathState.setLastIngressTime(time);
                    flow.put("direction", "ingress");
                } else if (outputFormat == 0 && sourceIndex == outputValue) {
                    pathState.setLastEgressTime(time);
                    flow.put("direction", "egress");
                } else if ("internal".equals(flow.get("inputifindex"))) {
                    flow.put("direction", "egress");
                } else if ("internal".equals(flow.get("outputifindex"))) {
                    flow.put("direction", "ingress");
                }
            }
        }

        // The nested records are read into the same store before the optional flush.
        decodeFlowRecords(buf, flow, agent);

        if (sequenceOK) {
            flow.flush();
        }
    }

    /**
     * The expanded form gives source type, source index, and each interface's format and value as
     * separate 32-bit words, so the index is not limited to 24 bits. Here the all-ones value -1 in
     * format 0 means internal, where the packed form uses 0x3fffffff. The direction logic has no
     * internal-based fallback.
     */
    private static void decodeExpandedFlowSample(ByteBuffer buf, long time, AgentAddress agent, SnmpIfNameCache ifNames,
            int subAgentId, AgentState agentState) throws Exception {

        int flowSequenceNumber = buf.getInt();
        int sourceType = buf.getInt();
        int sourceIndex = buf.getInt();
        String path = formatPair(sourceType, sourceIndex);

        int samplingRate = buf.getInt();
        int samplePool = buf.getInt();
        int drops = buf.getInt();

        EsrPathState pathState = agentState.pathStates.get(path);
        boolean sequenceOK = true;
        if (pathState == null) {
            pathState = new EsrPathState(time, flowSequenceNumber, samplePool, samplingRate, drops);
            agentState.pathStates.put(path, pathState);
        } else {
            sequenceOK = pathState.checkSequence(flowSequenceNumber);
            if (sequenceOK) {
                pathState.update(samplePool, samplingRate, drops);
            } else {
                pathState.reset(samplePool, samplingRate, drops);
            }
        }
        pathState.setLastUpdate(time);
        // Format and value arrive as two words each, so no bit unpacking is needed.
        int inputFormat = buf.getInt();
        int inputValue = buf.getInt();
        int outputFormat = buf.getInt();
        int outputValue = buf.getInt();

        if (dsEntityToPort && sourceType == 2) {
            sourceType = 0;
            sourceIndex = inputValue;
            EsrPathState prevPathState = pathState;
            path = formatPair(sourceType, sourceIndex);
            pathState = agentState.pathStates.get(path);
            if (pathState == null) {
                pathState = new EsrPathState(time, 0, 0, 0, 0);
                agentState.pathStates.put(path, pathState);
            } else {
                pathState.copyFrom(prevPathState);
            }
        }

        FlowKeyStore flow = new FlowKeyStore(
                time,
                agent,
                ifNames,
                subAgentId,
                agentState,
                false,
                pathState,
                path);

        switch (inputFormat) {
            case 0:
                // A value of 0 gives unknown, -1 gives internal, and anything else is printed
                // unsigned.
                flow.put("inputifindex", 0 == inputValue ? UNKNOWN_VALUE
                        : -1 == inputValue ? "internal" : Long.toString(unsignedInt(inputValue)));
                break;
            case 1:
                flow.put("inputifindex", DISCARD_VALUE);
                flow.put("inputdiscardreason", reasonName(inputValue));
                break;
            case 2:
                flow.put("inputifindex", MULTIPLE_VALUE);
                flow.put("inputifcount", Long.valueOf(unsignedInt(inputValue)));
                break;
        }
        switch (outputFormat) {
            case 0:
                flow.put("outputifindex", 0 == outputValue ? UNKNOWN_VALUE
                        : -1 == outputValue ? "internal" : Long.toString(unsignedInt(outputValue)));
                break;
            case 1:
                flow.put("outputifindex", DISCARD_VALUE);
                flow.put("outputdiscardreason", reasonName(outputValue));
                break;
            case 2:
                flow.put("outputifindex", MULTIPLE_VALUE);
                flow.put("outputifcount", Long.valueOf(unsignedInt(outputValue)));
                break;
        }
        // Only the matching-side and same-interface rules apply here.
        if (sourceType == 0 && sourceIndex != 0) {
            if (inputFormat == 0 && outputFormat == 0 && inputValue == outputValue) {
                if (sourceIndex == inputValue) {
                    String direction = pathState.direction(time);
                    if ("ingress".equals(direction) || "egress".equals(direction)) {
                        flow.put("direction", direction);
                    }
                }
            } else {
                if (inputFormat == 0 && sourceIndex == inputValue) {
                    pathState.setLastIngressTime(time);
                    flow.put("direction", "ingress");
                } else if (outputFormat == 0 && sourceIndex == outputValue) {
                    pathState.setLastEgressTime(time);
                    flow.put("direction", "egress");
                }
            }
        }

        decodeFlowRecords(buf, flow, agent);

        if (sequenceOK) {
            flow.flush();
        }
    }

    /**
     * v5 adds a stripped count after the frame length. bytes and frames are set before the header
     * is parsed. The limit is narrowed to the captured header so PacketDecoder cannot read past
     * it, then restored, and the position is set from the saved start plus the header length and
     * its padding, so where PacketDecoder stopped does not matter. For example, a 58-byte header
     * advances 60 bytes.
     */
    private static void decodeSampledHeader(ByteBuffer buf, FlowKeyStore flow, int sFlowVersion) throws Exception {
        int packetProtocolCode = buf.getInt();
        int totalLength = buf.getInt();
        if (sFlowVersion == 5) {
            int stripped = buf.getInt();
            flow.put("stripped", stripped);
        }
        flow.put("bytes", Integer.valueOf(totalLength));
        flow.put("frames", ONE);
        int len = buf.getInt();
        int limit = buf.limit();
        int position = buf.position();
        // The captured length len bounds what PacketDecoder may read, whatever totalLength says.
        buf.limit(buf.position() + len);
        // Protocol codes outside the mapped set become UNKNOWN rather than throwing.
        HeaderType headerType = switch (packetProtocolCode) {
            case 1 -> HeaderType.ETHERNET;
            case 7 -> HeaderType.PPP;
            case 11 -> HeaderType.IPv4;
            case 12 -> HeaderType.IPv6;
            case 15 -> HeaderType.IEEE80211MAC;
            case 13 -> HeaderType.MPLS;
            case 18 -> HeaderType.IBLR;
            default -> HeaderType.UNKNOWN;
        };
        PacketDecoder packetDecoder = new PacketDecoder(buf, flow, headerType);
        packetDecoder.decodeHeaders();
        buf.limit(limit);
        // Uses the same padding rule as readPaddedBytes.
        int skip = len + paddingLength(len);
        buf.position(position + skip);
    }

    /**
     * Sets bytes unconditionally from the frame length, unlike decodeIpv4 and decodeIpv6, which
     * fill it only when absent. The destination address's broadcast, multicast and unicast tests
     * are stored as Booleans.
     */
    private static void decodeEthernetFrame(ByteBuffer buf, FlowKeyStore flow) {
        flow.put("bytes", Integer.valueOf(buf.getInt()));
        flow.put("frames", ONE);
        flow.put("macsource", readMacAddress(buf));
        MacAddress dest = readMacAddress(buf);
        flow.put("macdestination", dest);
        flow.put("isbroadcast", Boolean.valueOf(dest.isBroadcast()));
        flow.put("ismulticast", Boolean.valueOf(dest.isMulticast()));
        flow.put("isunicast", Boolean.valueOf(dest.isUnicast()));
        flow.put("ethernetprotocol", Long.valueOf(unsignedInt(buf.getInt())));
    }

    /**
     * tos splits into DSCP, the upper six bits, and ECN, the low two: tos 0xB8 gives dscp 46,
     * named ef(46), ecn 00 and iptos 10111000. Ports are stored under tcp or udp keys only for
     * protocols 6 and 17; for other protocols they are read and discarded.
     */
    private static void decodeIpv4(ByteBuffer buf, FlowKeyStore flow) {
        int totalLength = buf.getInt();
        if (flow.get("bytes") == null) {
            // only update bytes and frames if not already included (for example sampled header)
            flow.put("bytes", Integer.valueOf(totalLength));
            flow.put("frames", ONE);
        }
        int protocol = buf.getInt();
        IpV4Address src = new IpV4Address(buf);
        IpV4Address dst = new IpV4Address(buf);
        int srcPort = buf.getInt();
        int dstPort = buf.getInt();
        int tcpFlags = buf.getInt();
        int tos = buf.getInt();
        // The shift is unsigned and masked, so only bits 2 to 7 of tos reach the DSCP value.
        int dscp = 0x3F & (tos >>> 2);
        int ecn = 0x03 & tos;
        flow.put("iptos", formatBinary(tos, 8));
        flow.put("ipecn", formatBinary(ecn, 2));
        flow.put("ipdscp", Integer.valueOf(dscp));
        flow.put("ipdscpname", dscpName(dscp));
        flow.put("ipsource", src);
        flow.put("ipdestination", dst);
        // TCP flags keep nine bits and are printed as a nine-digit binary string.
        switch (protocol) {
            case 6:
                flow.put("tcpsourceport", Integer.valueOf(srcPort));
                flow.put("tcpdestinationport", Integer.valueOf(dstPort));
                flow.put("tcpflags", formatBinary(tcpFlags & 0x1ff, 9));
                break;
            case 17:
                flow.put("udpsourceport", Integer.valueOf(srcPort));
                flow.put("udpdestinationport", Integer.valueOf(dstPort));
                break;
        }
    }

    /**
     * Same field order as decodeIpv4 with IPv6 addresses; the word in place of TOS is consumed to
     * keep the position right, so no TOS-derived keys are stored.
     */
    private static void decodeIpv6(ByteBuffer buf, FlowKeyStore flow) {
        int totalLength = buf.getInt();
        if (flow.get("bytes") == null) {
            // only update bytes and frames if not already included (for example sampled header)
            flow.put("bytes", Integer.valueOf(totalLength));
            flow.put("frames", ONE);
        }
        int protocol = buf.getInt();
        Ipv6Address src = new Ipv6Address(buf);
        Ipv6Address dst = new Ipv6Address(buf);
        int srcPort = buf.getInt();
        int dstPort = buf.getInt();
        int tcpFlags = buf.getInt();
        // priority field is read but not used
        buf.getInt();
        flow.put("ip6source", src);
        flow.put("ip6destination", dst);
        switch (protocol) {
            case 6:
                flow.put("tcpsourceport", Integer.valueOf(srcPort));
                flow.put("tcpdestinationport", Integer.valueOf(dstPort));
                flow.put("tcpflags", formatBinary(tcpFlags & 0x1ff, 9));
                break;
            case 17:
                flow.put("udpsourceport", Integer.valueOf(srcPort));
                flow.put("udpdestinationport", Integer.valueOf(dstPort));
                break;
        }
    }

    /**
     * VLAN values outside 0 to 4095 and priorities outside 0 to 7 are dropped, so a VLAN read as
     * -1 leaves vlansource unset.
     */
    private static void decodeVlan(ByteBuffer datain, FlowKeyStore fs) {
        int vlan_src = datain.getInt();
        int cos_src = datain.getInt();
        int vlan_dst = datain.getInt();
        int cos_dst = datain.getInt();

        if (vlan_src >= 0 && vlan_src <= 4095) {
            fs.put("vlansource", vlan_src);
        }
        if (cos_src >= 0 && cos_src <= 7) {
            fs.put("prioritysource", cos_src);
        }
        if (vlan_dst >= 0 && vlan_dst <= 4095) {
            fs.put("vlandestination", vlan_dst);
        }
        if (cos_dst >= 0 && cos_dst <= 7) {
            fs.put("prioritydestination", cos_dst);
        }
    }

    /**
     * Address type 0 has no address bytes; the two mask lengths follow in every case. An unknown
     * type throws, since the address length is then unknown.
     */
    private static void decodeExtendedRouter(ByteBuffer datain, FlowKeyStore fs) throws Exception {
        int addr_type = datain.getInt();
        switch (addr_type) {
            case 0: // UNKNOWN
                break;
            case 1: // IP V4
                fs.put("ipnexthoprouter", new IpV4Address(datain));
                break;
            case 2: // IP V6
                fs.put("ip6nexthoprouter", new Ipv6Address(datain));
                break;
            default:
                throw new Exception("extended_router, illegal address type=" + addr_type);
        }

        // Mask lengths are stored as signed ints, as read.
        fs.put("ipsourcemaskbits", datain.getInt());
        fs.put("ipdestinationmaskbits", datain.getInt());
    }

    /**
     * Only v5 records start with a next-hop address. The AS path comes in two layouts: v2 has a
     * flat list of AS numbers, and v4 and v5 have segments, each with a type and a length. Source,
     * source peer and local preference values are stored unsigned.
     */
    private static void decodeExtendedGateway(ByteBuffer datain, FlowKeyStore fs, int version) throws Exception {
        if (version == 5) {
            // next hop
            int addr_type = datain.getInt();
            switch (addr_type) {
                case 0: // UNKNOWN
                    break;
                case 1: // IP V4
                    fs.put("bgpnexthop", new IpV4Address(datain));
                    break;
                case 2: // IP V6
                    fs.put("bgpnexthop6", new Ipv6Address(datain));
                    break;
                default:
                    throw new Exception("extended_gateway, illegal address type=" + addr_type);
            }
        }

        // as
        fs.put("bgpas", unsignedInt(datain.getInt()));

        // source as
        fs.put("bgpsourceas", unsignedInt(datain.getInt()));

        // source peer as
        fs.put("bgpsourcepeeras", unsignedInt(datain.getInt()));

        // In v2 the first AS is the destination peer and the last is the destination AS: 1, 2, 3
        // give peer 1, destination 3 and path 1-2-3.
        if (version == 2) {
            // as path
            int pathSegCount = datain.getInt();
            if (pathSegCount > 0) {
                StringBuilder pathSeq = new StringBuilder();
                String destinationPeerAs = null;
                String destinationAs = null;
                for (int i = 0; i < pathSegCount; i++) {
                    destinationAs = Long.toString(unsignedInt(datain.getInt()));
                    if (i == 0) {
                        destinationPeerAs = destinationAs;
                    } else {
                        pathSeq.append('-');
                    }
                    pathSeq.append(destinationAs);
                }
                if (destinationPeerAs != null) {
                    fs.put("bgpdestinationpeeras", destinationPeerAs);
                }
                if (destinationAs != null) {
                    fs.put("bgpdestinationas", destinationAs);
                }
                fs.put("bgpdestinationaspath", pathSeq.toString());
            }
        } else {
            // as path
            int asPathLen = datain.getInt();
            if (asPathLen > 0) {
                StringBuilder asPath = new StringBuilder();
                int segmentType = 0;
                int segmentLength = 0;
                String destinationPeerAs = null;
                String destinationAs = null;
                String as = null;
                for (int i = 0; i < asPathLen; i++) {
                    // segment
                    segmentType = datain.getInt();
                    segmentLength = datain.getInt();
                    if (i > 0) {
                        asPath.append('-');
                    }
                    // A type-1 segment is written in parentheses, with members still joined by a
                    // dash: a type-1 segment of 5 and 6 followed by a type-2 segment of 7 gives
                    // (5-6)-7, with no peer AS and destination AS 7.
                    if (segmentType == 1) {
                        asPath.append('(');
                    }
                    for (int j = 0; j < segmentLength; j++) {
                        as = Long.toString(unsignedInt(datain.getInt()));
                        if (j > 0) {
                            asPath.append('-');
                        }
                        asPath.append(as);
                        if (segmentType == 2 && i == 0 && j == 0) {
                            destinationPeerAs = as;
                        }
                    }
                    if (segmentType == 1) {
                        asPath.append(')');
                    }
                }
                // segmentType and segmentLength now hold the last segment's values, so a
                // destination AS needs the last segment to be type 2 and non-empty.
                if (segmentType == 2 && segmentLength > 0) {
                    destinationAs = as;
                }
                if (destinationPeerAs != null) {
                    fs.put("bgpdestinationpeeras", destinationPeerAs);
                }
                if (destinationAs != null) {
                    fs.put("bgpdestinationas", destinationAs);
                }
                fs.put("bgpdestinationaspath", asPath.toString());
            }

            // community
            int commCount = datain.getInt();
            // Each community is two unsigned 16-bit halves written high:low, and communities are
            // joined with a dash, as in 100:1-100:2.
            if (commCount > 0) {
                StringBuilder comms = new StringBuilder();
                for (int i = 0; i < commCount; i++) {
                    if (i > 0) {
                        comms.append('-');
                    }
                    comms.append(Integer.toString(unsignedShort(datain.getShort())));
                    comms.append(':');
                    comms.append(Integer.toString(unsignedShort(datain.getShort())));
                }
                fs.put("bgpcommunities", comms.toString());
            }

            // local pref
            fs.put("bgplocalpref", unsignedInt(datain.getInt()));
        }
    }

    /**
     * Source, then destination address, each preceded by its type; type 0 stores nothing and an
     * unknown type throws.
     */
    private static void decodeExtendedNat(ByteBuffer datain, FlowKeyStore fs) throws Exception {
        int addr_type = datain.getInt();
        switch (addr_type) {
            case 0: // UNKNOWN
                break;
            case 1: // IP V4
                fs.put("natsrc", new IpV4Address(datain));
                break;
            case 2: // IP V6
                fs.put("natsrc6", new Ipv6Address(datain));
                break;
            default:
                throw new Exception("extended_router, illegal address type=" + addr_type);
        }

        addr_type = datain.getInt();
        switch (addr_type) {
            case 0: // UNKNOWN
                break;
            case 1: // IP V4
                fs.put("natdst", new IpV4Address(datain));
                break;
            case 2: // IP V6
                fs.put("natdst6", new Ipv6Address(datain));
                break;
            default:
                throw new Exception("extended_router, illegal address type=" + addr_type);
        }

    }

    /**
     * Any code not listed here, including 0, falls back to UTF-8.
     */
    private static String charset_name(int format) {

        String name;
        // Maps a charset code to a Java charset name; unknown codes default to UTF-8

        switch (format) {
            case 3:
                name = "US-ASCII";
                break;
            case 4:
                name = "ISO-8859-1";
                break;
            case 106:
                name = "UTF-8";
                break;
            case 1013:
                name = "UTF-16BE";
                break;
            case 1014:
                name = "UTF-16LE";
                break;
            case 1015:
                name = "UTF-16";
                break;
            default:
                name = "UTF-8";
                break;
        }

        return name;
    }

    /**
     * v5 gives each name its own charset code; earlier versions assume US-ASCII. A length over 512
     * throws, and a zero length stores nothing for that name. When the String cannot be built, the
     * catch logs at FINER and drops only that name.
     */
    private static void decodeUsers(ByteBuffer datain, FlowKeyStore fs, int version) throws Exception {
        String charSet = version == 5 ? charset_name(datain.getInt()) : "US-ASCII";
        int len = datain.getInt();

        if (len > 512) {
            throw new Exception("usersrc length=" + len);
        }

        if (len > 0) {
            byte[] srcUserBytes = readPaddedBytes(datain, len);
            try {
                fs.put("usersrc", new String(srcUserBytes, charSet));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad src_user {0}", e.toString());
                }
            }
        }

        charSet = version == 5 ? charset_name(datain.getInt()) : "US-ASCII";
        len = datain.getInt();

        if (len > 512) {
            throw new Exception("userdst length=" + len);
        }

        if (len > 0) {
            byte[] dstUserBytes = readPaddedBytes(datain, len);
            try {
                fs.put("userdst", new String(dstUserBytes, charSet));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad dst_user {0}", e.toString());
                }
            }
        }
    }

    /**
     * Direction must be 1 or 2, and anything else throws. urldirection is stored only alongside a
     * non-empty url. The host part exists only from version 5 on.
     */
    private static void decodeUrl(ByteBuffer datain, FlowKeyStore fs, int version) throws Exception {
        int dir = datain.getInt();
        String sDir = null;
        switch (dir) {
            case 1:
                sDir = "source";
                break;
            case 2:
                sDir = "destination";
                break;
            default:
                throw new Exception("bad URL direction = " + dir);
        }

        int len = datain.getInt();
        if (len > 512) {
            throw new Exception("url length=" + len);
        }

        if (len > 0) {
            byte[] urlBytes = readPaddedBytes(datain, len);
            try {
                fs.put("url", new String(urlBytes, "US-ASCII"));
                fs.put("urldirection", sDir);
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad url {0}", e.toString());
                }
            }
        }
        // v2 and v4 records end after the URL.
        if (version < 5) {
            return;
        }

        len = datain.getInt();

        if (len > 512) {
            throw new Exception("urlhost length=" + len);
        }

        if (len > 0) {
            byte[] urlHostBytes = readPaddedBytes(datain, len);
            try {
                fs.put("urlhost", new String(urlHostBytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad host {0}", e.toString());
                }
            }
        }
    }

    /**
     * Next hop, then the inbound and outbound label stacks, each label unsigned and joined with a
     * dash, as in 16-17. An empty stack stores no key.
     */
    private static void decodeExtendedMpls(ByteBuffer datain, FlowKeyStore fs) throws Exception {
        // next hop
        int addr_type = datain.getInt();
        switch (addr_type) {
            case 0: // UNKNOWN
                break;
            case 1:
                // IP V4
                fs.put("mplsnexthoprouter", new IpV4Address(datain));
                break;
            case 2: // IP V6
                fs.put("mplsnexthoprouter6", new Ipv6Address(datain));
                break;
            default:
                throw new Exception("extended_mpls, illegal address type=" + addr_type);
        }

        // stack in 
        int stackIn = datain.getInt();
        // A count of 0 or less reads no labels and stores nothing.
        if (stackIn > 0) {
            StringBuilder mplsStack = new StringBuilder();

            String label;
            for (int i = 0; i < stackIn; i++) {
                label = Long.toString(unsignedInt(datain.getInt()));

                if (i > 0) {
                    mplsStack.append('-');
                }
                mplsStack.append(label);
            }
            fs.put("mplsstackin", mplsStack.toString());
        }

        // stack out 
        int stackOut = datain.getInt();
        if (stackOut > 0) {
            StringBuilder mplsStack = new StringBuilder();

            String label;
            for (int i = 0; i < stackOut; i++) {
                label = Long.toString(unsignedInt(datain.getInt()));

                if (i > 0) {
                    mplsStack.append('-');
                }
                mplsStack.append(label);
            }
            fs.put("mplsstackout", mplsStack.toString());
        }
    }

    /**
     * Optional name, then two unsigned words stored as mplstunnelid and mplstunnelcos.
     */
    private static void decodeMplsTunnel(ByteBuffer datain, FlowKeyStore fs) throws Exception {
        int len = datain.getInt();
        if (len > 512) {
            throw new Exception("mplstunnellspname length=" + len);
        }

        if (len > 0) {
            byte[] bytes = readPaddedBytes(datain, len);
            try {
                fs.put("mplstunnellspname", new String(bytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad tunnel_lsp_name {0}", e.toString());
                }
            }
        }
        fs.put("mplstunnelid", unsignedInt(datain.getInt()));
        fs.put("mplstunnelcos", unsignedInt(datain.getInt()));
    }

    /**
     * Optional name, then two unsigned words stored as mplsvcvllid and mplsvclabelcos.
     */
    private static void decodeMplsVc(ByteBuffer datain, FlowKeyStore fs) throws Exception {
        int len = datain.getInt();
        if (len > 512) {
            throw new Exception("mplsvcinstancename length=" + len);
        }

        if (len > 0) {
            byte[] bytes = readPaddedBytes(datain, len);
            try {
                fs.put("mplsvcinstancename", new String(bytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad vc_instance_name {0}", e.toString());
                }
            }
        }
        fs.put("mplsvcvllid", unsignedInt(datain.getInt()));
        fs.put("mplsvclabelcos", unsignedInt(datain.getInt()));
    }

    /**
     * Optional description, then one unsigned word stored as mplsftnmask.
     */
    private static void decodeMplsFtn(ByteBuffer datain, FlowKeyStore fs) throws Exception {
        int len = datain.getInt();
        if (len > 512) {
            throw new Exception("mplsftndescr length=" + len);
        }

        if (len > 0) {
            byte[] bytes = readPaddedBytes(datain, len);
            try {
                fs.put("mplsftndescr", new String(bytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad ftn_descr {0}", e.toString());
                }
            }
        }
        fs.put("mplsftnmask", unsignedInt(datain.getInt()));
    }

    /**
     * A single unsigned word.
     */
    private static void decodeMplsFec(ByteBuffer datain, FlowKeyStore fs) throws Exception {
        fs.put("mplsfecaddrprefixlen", unsignedInt(datain.getInt()));
    }

    /**
     * Stack entries are unsigned and joined with a dash in wire order; an empty stack stores
     * nothing.
     */
    private static void decodeVlanTunnel(ByteBuffer datain, FlowKeyStore fs) throws Exception {
        // vlan stack 
        int stackDepth = datain.getInt();
        if (stackDepth > 0) {
            StringBuilder vlanStack = new StringBuilder();

            String vlan;
            for (int i = 0; i < stackDepth; i++) {
                vlan = Long.toString(unsignedInt(datain.getInt()));

                if (i > 0) {
                    vlanStack.append('-');
                }
                vlanStack.append(vlan);
            }
            fs.put("vlantunnelstack", vlanStack.toString());
        }
    }

    /**
     * The payload is parsed by PacketDecoder as an IEEE8022LLC header inside a limit set to its
     * length, then the position moves to the payload end plus padding, as in decodeSampledHeader.
     * For example, suite 0x00123405 gives ciphersuiteoui 1234, ciphersuitetype 5 and ciphersuite
     * 123405, the hex strings having no leading zeros.
     */
    private static void decodeCipherSuite(ByteBuffer buf, FlowKeyStore fs) throws Exception {
        // suite is a 24 bit OUI followed by an 8 bit type
        int suite = buf.getInt();
        int oui = suite >>> 8 & 0xFFFFFF;
        int suiteType = suite & 0xFF;

        int recordLength = buf.getInt();
        // Bounds the length before the limit is moved, so a bad length throws instead of setting a
        // limit past the data.
        if (recordLength < 0 || recordLength > buf.remaining()) {
            throw new Exception("ciphersuite record length=" + recordLength);
        }
        int origLimit = buf.limit();
        int origPos = buf.position();

        // The limit keeps PacketDecoder inside this record.
        buf.limit(buf.position() + recordLength);
        PacketDecoder dec = new PacketDecoder(buf, fs, PacketDecoder.HeaderType.IEEE8022LLC);
        dec.decodeHeaders();

        buf.limit(origLimit);
        buf.position(origPos + recordLength + paddingLength(recordLength));

        // The hex keys are stored after decoding, so they overwrite any same-named keys
        // PacketDecoder set.
        fs.put("ciphersuite", Long.toString(unsignedInt(suite), 16));
        fs.put("ciphersuiteoui", Integer.toString(oui, 16));
        fs.put("ciphersuitetype", suiteType);
    }

    /**
     * 1 to 4 give a letter with the code in parentheses, so 3 gives g(3); any other code is just
     * the number.
     */
    static String wifiVersionName(int versionNum) {
        String name;
        switch (versionNum) {
            case 1:
                // IEEE 802.11a
                name = "a";
                break;
            case 2:
                // IEEE 802.11b
                name = "b";
                break;
            case 3:
                // IEEE 802.11g
                name = "g";
                break;
            case 4:
                // IEEE 802.11n
                name = "n";
                break;
            default:
                name = null;
                break;
        }
        if (name != null) {
            name += "(" + versionNum + ")";
        } else {
            name = Integer.toString(versionNum);
        }
        return name;
    }

    /**
     * SSID lengths over 32 only log at FINE; over 512 they throw.
     */
    private static void decodeWifiStats(ByteBuffer buf, FlowKeyStore fs) throws Exception {
        // SSID
        int ssidLen = buf.getInt();
        if (ssidLen > 32) {
            if (ssidLen > 512) {
                throw new Exception("ssidLen = " + ssidLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad ssid length {0} > 32", ssidLen);
            }
        }

        if (ssidLen > 0) {
            byte[] strBytes = readPaddedBytes(buf, ssidLen);
            try {
                fs.put("ssid", new String(strBytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad ssid {0}", e.toString());
                }
            }
        }

        MacAddress bssid = readMacAddress(buf);
        int versionNum = buf.getInt();
        String version = wifiVersionName(versionNum);
        int channel = buf.getInt();
        long speed = buf.getLong();
        int rsni = buf.getInt();
        int rcpi = buf.getInt();
        int duration = buf.getInt();

        fs.put("bssid", bssid);
        fs.put("wifiversion", version);
        fs.put("wifichannel", channel);
        fs.put("rsni", rsni);
        fs.put("rcpi", rcpi);
        fs.put("speed", speed);
        fs.put("duration", duration);

        // occupancy is duration / 10000.0, so 2500 gives 0.25.
        Double occupancy = duration / 10000.0;
        fs.put("occupancy", occupancy);
    }

    /**
     * Same SSID rules as decodeWifiStats, with a different field layout after the BSSID.
     */
    private static void decodeWifiStatsExt(ByteBuffer buf, FlowKeyStore fs) throws Exception {
        // SSID
        int ssidLen = buf.getInt();
        if (ssidLen > 32) {
            if (ssidLen > 512) {
                throw new Exception("ssidLen = " + ssidLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad ssid length {0} > 32", ssidLen);
            }
        }

        if (ssidLen > 0) {
            byte[] strBytes = readPaddedBytes(buf, ssidLen);
            try {
                fs.put("ssid", new String(strBytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad ssid {0}", e.toString());
                }
            }
        }

        MacAddress bssid = readMacAddress(buf);
        int versionNum = buf.getInt();
        String version = wifiVersionName(versionNum);
        int transmissions = buf.getInt();
        int duration = buf.getInt();
        int retransDuration = buf.getInt();
        int channel = buf.getInt();
        long speed = buf.getLong();
        int power = buf.getInt();

        fs.put("bssid", bssid);
        fs.put("wifiversion", version);
        fs.put("transmissions", transmissions);
        fs.put("duration", duration);
        fs.put("retransduration", retransDuration);
        fs.put("wifichannel", channel);
        fs.put("speed", speed);
        fs.put("power", power);

        // occupancy adds the retransmission time: 2000 plus 500 gives 0.25.
        Double occupancy = (duration + retransDuration) / 10000.0;
        fs.put("occupancy", occupancy);
    }

    /**
     * Skips each nested record by its length without storing anything, checking the length against
     * the remaining bytes first. A bad length throws IllegalArgumentException, which
     * decodeDatagram counts like any other error.
     */
    private static void skipRecords(ByteBuffer datain, FlowKeyStore fs) {
        int numRecords = datain.getInt();
        for (int i = 0; i < numRecords; i++) {
            int dataFormat = datain.getInt();
            int dataLen = datain.getInt();
            if (dataLen < 0 || dataLen > datain.remaining()) {
                throw new IllegalArgumentException("record length=" + dataLen);
            }
            switch (dataFormat) {
                default:
                    datain.position(datain.position() + dataLen);
                    break;
            }
        }
    }

    /**
     * Both ports are stored as unsigned longs.
     */
    private static void decodeNatPorts(ByteBuffer datain, FlowKeyStore fs) {
        fs.put("natsrcport", unsignedInt(datain.getInt()));
        fs.put("natdstport", unsignedInt(datain.getInt()));
    }

    /**
     * The two addresses are read through readMacAddress, each consuming its two reserved bytes.
     */
    private static void decodeOutputMac(ByteBuffer datain, FlowKeyStore fs) {
        datain.getInt(); // dropped
        fs.put("outputmacsource", readMacAddress(datain));
        fs.put("outputmacdestination", readMacAddress(datain));
        // The Ethernet protocol is the 2-byte ethernet type
        fs.put("outputethernetprotocol", unsignedInt(datain.getInt()));
    }

    private static void decodeInputMac(ByteBuffer datain, FlowKeyStore fs) {
        datain.getInt(); // dropped
        fs.put("inputmacsource", readMacAddress(datain));
        fs.put("inputmacdestination", readMacAddress(datain));
        // The Ethernet protocol is the 2-byte ethernet type
        fs.put("inputethernetprotocol", unsignedInt(datain.getInt()));
    }

    /**
     * Same layout and TOS split as decodeIpv4 after a leading word that is discarded, with every
     * key prefixed by input; bytes and frames are not touched.
     */
    private static void decodeSampledIpv4Input(ByteBuffer datain, FlowKeyStore fs) {
        datain.getInt(); // dropped
        int protocol = datain.getInt();
        IpV4Address src = new IpV4Address(datain);
        IpV4Address dst = new IpV4Address(datain);
        int sPort = datain.getInt(); // tcp or udp source port
        int dPort = datain.getInt(); // tcp or udp dst port
        int tcpFlags = datain.getInt();
        int iptos = datain.getInt();
        int dscp = (iptos >>> 2) & 0x3F;
        int ecn = iptos & 0x03;

        fs.put("inputiptos", formatBinary(iptos, 8));
        fs.put("inputipecn", formatBinary(ecn, 2));
        fs.put("inputipdscp", dscp);
        fs.put("inputipdscpname", dscpName(dscp));
        fs.put("inputipsource", src);
        fs.put("inputipdestination", dst);
        switch (protocol) {
            case 6: // TCP
                fs.put("inputtcpsourceport", sPort);
                fs.put("inputtcpdestinationport", dPort);
                fs.put("inputtcpflags", formatBinary(tcpFlags & 0x01FF, 9));
                break;
            case 17: // UDP
                fs.put("inputudpsourceport", sPort);
                fs.put("inputudpdestinationport", dPort);
                break;
        }
    }

    public static final char DOT = '.';
    public static final String TOPOLOGY = "TOPOLOGY";
    public static final String AVG = "AVG";
    static final int HUNDRED_THOUSAND = 100000;
    public static final String OS_RELEASE = "os_release";

    private static final boolean PROMETHEUS_TYPE = "yes".equalsIgnoreCase(Main.getSystemProperty("prometheus.type", "no"));
    public static final String SFLOW_PREFIX = "sflow_";


    private static final String[] VM_STATES = {"nostate", "running", "blocked", "paused", "shutdown", "shutoff",
            "crashed", "pmsuspended"};

    /**
     * Mirror of decodeSampledIpv4Input with output-prefixed keys.
     */
    private static void decodeSampledIpv4Output(ByteBuffer dst, FlowKeyStore rec) {
        dst.getInt();
        int protocol = dst.getInt();
        IpV4Address src_ip = new IpV4Address(dst);
        IpV4Address dst_ip = new IpV4Address(dst);
        int src_port = dst.getInt();
        int dst_port = dst.getInt();
        int flags = dst.getInt();
        int tos = dst.getInt();
        // DSCP is the upper six bits of the TOS byte, ECN the lower two
        int dscp = (tos >>> 2) & 0x3f;
        int ecn = tos & 0x3;
        rec.put("outputiptos", formatBinary(tos, 8));
        rec.put("outputipecn", formatBinary(ecn, 2));
        rec.put("outputipdscp", dscp);
        rec.put("outputipdscpname", dscpName(dscp));
        rec.put("outputipsource", src_ip);
        rec.put("outputipdestination", dst_ip);
        switch(protocol) {
            case 6:// tcp
                rec.put("outputtcpsourceport", src_port);
                rec.put("outputtcpdestinationport", dst_port);
                rec.put("outputtcpflags", formatBinary(flags & 0x1ff, 9));
                break;
            case 17:// udp
                rec.put("outputudpsourceport", src_port);
                rec.put("outputudpdestinationport", dst_port);
                break;
        }
    }

    /**
     * The word where decodeIpv6 reads the priority is discarded here too, and no TOS keys exist
     * for IPv6.
     */
    private static void decodeSampledIpv6Input(ByteBuffer dst, FlowKeyStore rec) {
        dst.getInt();
        int protocol = dst.getInt();
        Ipv6Address src_ip = new Ipv6Address(dst);
        Ipv6Address dst_ip = new Ipv6Address(dst);
        int src_port = dst.getInt();
        int dst_port = dst.getInt();
        int flags = dst.getInt();
        dst.getInt();
        rec.put("inputip6source", src_ip);
        rec.put("inputip6destination", dst_ip);
        switch(protocol) {
            case 6:// tcp
                rec.put("inputtcpsourceport", src_port);
                rec.put("inputtcpdestinationport", dst_port);
                rec.put("inputtcpflags", formatBinary(flags & 0x1ff, 9));
                break;
            case 17:// udp
                rec.put("inputudpsourceport", src_port);
                rec.put("inputudpdestinationport", dst_port);
                break;
        }
    }

    /**
     * Mirror of decodeSampledIpv6Input with output-prefixed keys.
     */
    private static void decodeSampledIpv6Output(ByteBuffer dst, FlowKeyStore rec) {
        dst.getInt();
        int protocol = dst.getInt();
        Ipv6Address src_ip = new Ipv6Address(dst);
        Ipv6Address dst_ip = new Ipv6Address(dst);
        int src_port = dst.getInt();
        int dst_port = dst.getInt();
        int flags = dst.getInt();
        dst.getInt();
        rec.put("outputip6source", src_ip);
        rec.put("outputip6destination", dst_ip);
        switch(protocol) {
            case 6:// tcp
                rec.put("outputtcpsourceport", src_port);
                rec.put("outputtcpdestinationport", dst_port);
                rec.put("outputtcpflags", formatBinary(flags & 0x1ff, 9));
                break;
            case 17:// udp
                rec.put("outputudpsourceport", src_port);
                rec.put("outputudpdestinationport", dst_port);
                break;
        }
    }

    /**
     * Stored signed, as read.
     */
    private static void decodeOutputHeaderOffset(ByteBuffer dst, FlowKeyStore rec) {
        int offset = dst.getInt();
        rec.put("outputheaderoffset", offset);
    }

    private static void decodeInputHeaderOffset(ByteBuffer dst, FlowKeyStore rec) {
        int offset = dst.getInt();
        rec.put("inputheaderoffset", offset);
    }

    /**
     * Read as unsigned so values with bit 31 set stay positive.
     */
    private static void decodeOutputVni(ByteBuffer dst, FlowKeyStore rec) {
        long vni = unsignedInt(dst.getInt());
        rec.put("outputvni", vni);
    }

    private static void decodeInputVni(ByteBuffer dst, FlowKeyStore rec) {
        long vni = unsignedInt(dst.getInt());
        rec.put("inputvni", vni);
    }

    /**
     * Stored as an unsigned long.
     */
    private static void decodeQueueIndex(ByteBuffer dst, FlowKeyStore rec) {
        long queue = unsignedInt(dst.getInt());
        rec.put("queueindex", queue);
    }

    /**
     * The ACL number is stored unsigned and the name is optional, capped at 512 bytes. Direction 1
     * gives ingress and 2 gives egress; 0 and any other code give unknown.
     */
    private static void decodeAcl(ByteBuffer dst, FlowKeyStore rec) throws Exception {
        long acl_number = unsignedInt(dst.getInt());
        rec.put("aclnumber", acl_number);
        int acl_name_length = dst.getInt();
        if(acl_name_length > 512) {
            throw new Exception("aclname length=" + acl_name_length);
        }
        if(acl_name_length > 0) {
            byte[] bs = readPaddedBytes(dst, acl_name_length);
            try {
                String aclname = new String(bs, "US-ASCII");
                rec.put("aclname", aclname);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad aclname {0}", e.toString());
                }
            }
        }
        String acl_direction;
        // The direction word is always read, even when the name is absent.
        switch(dst.getInt()) {
            case 0:
                acl_direction = "unknown";
                break;
            case 1:
                acl_direction = "ingress";
                break;
            case 2:
                acl_direction = "egress";
                break;
            default:
                acl_direction = "unknown";
                break;
        }
        rec.put("acldirection", acl_direction);
    }

    /**
     * Capped at 512 bytes. When the name contains a plus sign, function_full keeps the whole
     * string and function keeps the part before the first plus, so foo+0x10 gives function foo.
     */
    private static void decodeFunction(ByteBuffer dst, FlowKeyStore rec) throws Exception {
        int function_length = dst.getInt();
        if(function_length > 512) {
            throw new Exception("function length=" + function_length);
        }
        if(function_length > 0) {
            byte[] bs = readPaddedBytes(dst, function_length);
            try {
                String function = new String(bs, "US-ASCII");
                // Without a plus sign, only function is stored.
                int plus = function.indexOf('+');
                if(plus != -1) {
                    rec.put("function_full", function);
                    function = function.substring(0, plus);
                }
                rec.put("function", function);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad function {0}", e.toString());
                }
            }
        }
    }

    /**
     * Stored as an unsigned long.
     */
    private static void decodeTransitDelay(ByteBuffer dst, FlowKeyStore rec) {
        long transit_delay = unsignedInt(dst.getInt());
        rec.put("transitdelay", transit_delay);
    }

    /**
     * Stored as an unsigned long.
     */
    private static void decodeQueueDepth(ByteBuffer dst, FlowKeyStore rec) {
        long queue_depth = unsignedInt(dst.getInt());
        rec.put("queuedepth", queue_depth);
    }

    /**
     * Group, then name, each optional and capped at 512 bytes.
     */
    private static void decodeHwTrap(ByteBuffer dst, FlowKeyStore rec) throws Exception {
        int hw_trap_group_length = dst.getInt();
        if(hw_trap_group_length > 512) {
            throw new Exception("hw_trap_group length=" + hw_trap_group_length);
        }
        if(hw_trap_group_length > 0) {
            byte[] bs = readPaddedBytes(dst, hw_trap_group_length);
            try {
                String hw_trap_group = new String(bs, "US-ASCII");
                rec.put("hw_trap_group", hw_trap_group);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad hw_trap_group {0}", e.toString());
                }
            }
        }
        int hw_trap_name_length = dst.getInt();
        if(hw_trap_name_length > 512) {
            throw new Exception("hw_trap_name length=" + hw_trap_name_length);
        }
        if(hw_trap_name_length > 0) {
            byte[] bs = readPaddedBytes(dst, hw_trap_name_length);
            try {
                String hw_trap_name = new String(bs, "US-ASCII");
                rec.put("hw_trap_name", hw_trap_name);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad hw_trap_name {0}", e.toString());
                }
            }
        }
    }

    /**
     * The 64-bit value goes to setTimestampNanos rather than to a flow key.
     */
    private static void decodeLongField(ByteBuffer dst, FlowKeyStore rec) {
        long value = dst.getLong();
        rec.setTimestampNanos(value);
    }

    /**
     * Optional and capped at 512 bytes.
     */
    private static void decodeLinuxDropReason(ByteBuffer dst, FlowKeyStore rec) throws Exception {
        int linux_drop_reason_length = dst.getInt();
        if(linux_drop_reason_length > 512) {
            throw new Exception("linux_drop_reason length=" + linux_drop_reason_length);
        }
        if(linux_drop_reason_length > 0) {
            byte[] bs = readPaddedBytes(dst, linux_drop_reason_length);
            try {
                String linux_drop_reason = new String(bs, "US-ASCII");
                rec.put("linux_drop_reason", linux_drop_reason);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad linux_drop_reason {0}", e.toString());
                }
            }
        }
    }

    private static void decodeSocketIpv4(ByteBuffer dst, FlowKeyStore rec) {
        /*
         * ipv4_socket { unsigned_int protocol; ip_v4 local_ip; ip_v4 remote_ip;
         * unsigned_int local_port; unsigned_int remote_port; }
         */
        boolean internal = "internal".equals(rec.get("outputifindex"));
        int protocol = dst.getInt();
        IpV4Address local_ip = new IpV4Address(dst);
        IpV4Address remote_ip = new IpV4Address(dst);
        int local_port = dst.getInt();
        int remote_port = dst.getInt();
        rec.put("protocol", unsignedInt(protocol));
        // The local address and port are stored as server and the remote ones as client, with
        // protocol and ports unsigned.
        if(internal) {
            rec.put("serveraddress", local_ip);
            rec.put("serverport", unsignedInt(local_port));
            rec.put("clientaddress", remote_ip);
            rec.put("clientport", unsignedInt(remote_port));
        } else {
            rec.put("clientaddress", remote_ip);
            rec.put("clientport", unsignedInt(remote_port));
            rec.put("serveraddress", local_ip);
            rec.put("serverport", unsignedInt(local_port));
        }
    }

    private static void decodeSocketIpv6(ByteBuffer dst, FlowKeyStore rec) {
        /*
         * ipv6_socket { unsigned_int protocol; ip_v6 local_ip; ip_v6
         * remote_ip; unsigned_int local_port; unsigned_int remote_port; }
         */
        boolean internal = "internal".equals(rec.get("outputifindex"));
        int protocol = dst.getInt();
        Ipv6Address local_ip = new Ipv6Address(dst);
        Ipv6Address remote_ip = new Ipv6Address(dst);
        int local_port = dst.getInt();
        int remote_port = dst.getInt();
        rec.put("protocol", unsignedInt(protocol));
        if(internal) {
            rec.put("serveraddress6", local_ip);
            rec.put("serverport", unsignedInt(local_port));
            rec.put("clientaddress6", remote_ip);
            rec.put("clientport", unsignedInt(remote_port));
        } else {
            rec.put("clientaddress6", remote_ip);
            rec.put("clientport", unsignedInt(remote_port));
            rec.put("serveraddress6", local_ip);
            rec.put("serverport", unsignedInt(local_port));
        }
    }

    /**
     * The local end is stored as the proxy client and the remote end as the proxy server, the
     * reverse of the socket records.
     */
    private static void decodeProxyIpv4(ByteBuffer dst, FlowKeyStore rec) {
        int protocol = dst.getInt();
        IpV4Address local_ip = new IpV4Address(dst);
        IpV4Address remote_ip = new IpV4Address(dst);
        int local_port = dst.getInt();
        int remote_port = dst.getInt();
        rec.put("proxyprotocol", unsignedInt(protocol));
        rec.put("proxyclientaddress", local_ip);
        rec.put("proxyclientport", unsignedInt(local_port));
        rec.put("proxyserveraddress", remote_ip);
        rec.put("proxyserverport", unsignedInt(remote_port));
    }

    /**
     * Same mapping as decodeProxyIpv4, with IPv6 address keys.
     */
    private static void decodeProxyIpv6(ByteBuffer dst, FlowKeyStore rec) {
        int protocol = dst.getInt();
        Ipv6Address local_ip = new Ipv6Address(dst);
        Ipv6Address remote_ip = new Ipv6Address(dst);
        int local_port = dst.getInt();
        int remote_port = dst.getInt();
        rec.put("proxyprotocol", unsignedInt(protocol));
        rec.put("proxyclientaddress6", local_ip);
        rec.put("proxyclientport", unsignedInt(local_port));
        rec.put("proxyserveraddress6", remote_ip);
        rec.put("proxyserverport", unsignedInt(remote_port));
    }

    /**
     * A negative code, like one past the end, becomes unknown(code) instead of indexing the table.
     */
    private static String encodingName(int value) {
        return (value >= 0 && value < ENCODING_NAMES.length) ? ENCODING_NAMES[value] : "unknown(" + value + ")";
    }

    /**
     * Indexed by the command code; OTHER sits at index 0.
     */
    private static final String[] MEMCACHE_COMMANDS = new String[]{"OTHER","SET","ADD","REPLACE","APPEND","PREPEND","CAS","GET","GETS","INCR","DECR","DELETE","STATS","FLUSH","VERSION","QUIT","TOUCH"};
    /**
     * Codes outside the table become unknown(code).
     */
    private static String memcacheCommandName(int value) {
        return (value >= 0 && value < MEMCACHE_COMMANDS.length) ? MEMCACHE_COMMANDS[value] : "unknown(" + value + ")";

    }

    /**
     * Codes outside the table become unknown(code).
     */
    private static String memcacheStatusName(int value) {
        return (value >= 0 && value < STATUS_NAMES2.length) ? STATUS_NAMES2[value] : "unknown(" + value + ")";
    }

    /**
     * The key length only logs over 255 and throws over 512. The key is read before the trailing
     * fields but stored only when non-empty. bytes is set to the value length and requests to 1.
     */
    private static void decodeMemcache(ByteBuffer dst, FlowKeyStore rec) throws Exception {
        int protocol = dst.getInt();
        int command = dst.getInt();
        int keyLen = dst.getInt();
        if(keyLen > 255) {
            if(keyLen > 512) {
                throw new Exception("keyLen=" + keyLen);
            } else {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "bad memcachekey length {0} > 255", keyLen);
                }
            }
        }
        // Read with padding even for a zero length, which reads nothing.
        byte[] bs = readPaddedBytes(dst, keyLen);
        int nkeys = dst.getInt();
        int value = dst.getInt();
        int duration_uS = dst.getInt();
        int status = dst.getInt();
        if(bs.length > 0) {
            try {
                String key = new String(bs, "US-ASCII");
                rec.put("memcachekey", key);
            } catch(UnsupportedEncodingException e) {
                if(LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad memcachekey {0}", e.toString());
                }
            }
        }
        rec.put("memcachecommand", memcacheCommandName(command));
        rec.put("memcacheprotocol", encodingName(protocol));
        rec.put("memcachestatus", memcacheStatusName(status));
        rec.put("memcachenumkeys", nkeys);
        // bytes here is the value length read from the record.
        rec.put("bytes", value);
        rec.put("duration", duration_uS);
        rec.put("requests", ONE);
    }

    /**
     * Codes outside the table become unknown(code).
     */
    private static String appStatusName(int value) {
        return (value >= 0 && value < STATUS_NAMES.length) ? STATUS_NAMES[value] : "unknown(" + value + ")";
    }

    /**
     * Four length-prefixed strings with soft limits of 32, 32, 255 and 64 that only log, and a
     * hard limit of 512 that throws. Each is read with padding even when empty, and only non-empty
     * ones are stored.
     */
    private static void decodeApp(ByteBuffer dst, FlowKeyStore rec) throws Exception {
        int appNameLen = dst.getInt();
        if(appNameLen > 32) {
            if(appNameLen > 512) throw new Exception("appNameLen = " + appNameLen);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad appname length {0} > 32", appNameLen);
            }
        }
        byte[] appName = readPaddedBytes(dst,appNameLen);
        int operationLen = dst.getInt();
        if(operationLen > 32) {
            if(operationLen > 512) throw new Exception("operationLen = " + operationLen);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad appoperation length {0} > 32", operationLen);
            }
        }
        byte[] operation = readPaddedBytes(dst,operationLen);
        int attributesLen = dst.getInt();
        if(attributesLen > 255) {
            if(attributesLen > 512) throw new Exception("attributesLen = " + attributesLen);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad appattributes length {0} > 255", attributesLen);
            }
        }
        byte[] attributes = readPaddedBytes(dst, attributesLen);
        int statusLen = dst.getInt();
        if(statusLen > 64) {
            if(statusLen > 512) throw new Exception("statusLen = " + statusLen);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad appstatus length {0} > 64", statusLen);
            }
        }
        byte[] status = readPaddedBytes(dst, statusLen);
        long reqBytes = dst.getLong();
        long respBytes = dst.getLong();
        int duration_uS = dst.getInt();
        int status_code = dst.getInt();

        if(appName.length > 0) {
            try {
                String appNameStr = new String(appName, "UTF-8");
                rec.put("appname", appNameStr);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad appname{0}", e.toString());
                }
            }
        }

        if(operation.length > 0) {
            try {
                String operationStr = new String(operation, "UTF-8");
                rec.put("appoperation", operationStr);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad appoperation {0}", e.toString());
                }
            }
        }

        if(attributes.length > 0) {
            try {
                String attributesStr = new String(attributes, "UTF-8");
                rec.put("appattributes", attributesStr);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad appattributes {0}", e.toString());
                }
            }
        }

        if(status.length > 0) {
            try {
                String statusStr = new String(status, "UTF-8");
                rec.put("appstatusdescr", statusStr);
            } catch(UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad appstatusdescr {0}", e.toString());
                }
            }
        }

        rec.put("duration", duration_uS);
        rec.put("appstatus", appStatusName(status_code));
        // bytes is request plus response bytes: 300 and 1200 give 1500.
        rec.put("bytes", reqBytes + respBytes);
        rec.put("reqbytes", reqBytes);
        rec.put("respbytes", respBytes);
        rec.put("requests", ONE);
    }

    /**
     * Codes outside 0 to 8 become unknown(code).
     */
    private static String httpMethodName(int value) {
        return (value >= 0 && value < HTTP_METHODS.length) ? HTTP_METHODS[value] : "unknown(" + value + ")";
    }

    static final int MAX_BYTES = 100000;

    private static final String[] MEMCACHE_PROTOCOLS = {"OTHER", "ASCII", "BINARY"};

    private static final String[] MEMCACHE_STATUS_NAMES = {"UNKNOWN", "OK", "ERROR", "CLIENT_ERROR", "SERVER_ERROR",
            "STORED", "NOT_STORED", "EXISTS", "NOT_FOUND", "DELETED"};

    private static final String[] APP_STATUS_NAMES = {"SUCCESS", "OTHER", "TIMEOUT", "INTERNAL_ERROR", "BAD_REQUEST",
            "FORBIDDEN", "TOO_LARGE", "NOT_IMPLEMENTED", "NOT_FOUND", "UNAVAILABLE", "UNAUTHORIZED"};

    private static final String[] MACHINE_TYPE_NAMES = {"unknown", "other", "x86", "x86_64", "ia64", "sparc", "alpha",
            "powerpc", "m68k", "mips", "arm", "hppa", "s390"};



    /**
     * All seven strings are read in wire order before any is stored, so the buffer position stays
     * right even when a string is dropped. Each has a soft limit that logs and a hard limit of 512
     * that throws. status is stored unsigned, and bytes is request plus response bytes.
     */
    private static void decodeHttpRequest(ByteBuffer buf, FlowKeyStore store)
            throws Exception {
        int method = buf.getInt();
        int packedProtocol = buf.getInt(); // protocol = (major*1000 + minor)
        // The packed protocol splits by 1000: 1001 gives 1.1 and 2000 gives 2.0.
        int protocolMajor = packedProtocol / 1000;
        int protocolMinor = packedProtocol - (protocolMajor * 1000);
        int uriLen = buf.getInt();
        if (uriLen > 255) {
            if (uriLen > 512) {
                throw new Exception("uriLen = " + uriLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad httpurl length {0} > 255", uriLen);
            }
        }
        byte[] uriBytes = readPaddedBytes(buf, uriLen);
        int hostLen = buf.getInt();
        if (hostLen > 64) {
            if (hostLen > 512) {
                throw new Exception("hostLen = " + hostLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad httphost length {0} > 64", hostLen);
            }
        }
        byte[] hostBytes = readPaddedBytes(buf, hostLen);
        int refererLen = buf.getInt();
        if (refererLen > 255) {
            if (refererLen > 512) {
                throw new Exception("refererLen = " + refererLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad httpreferer length {0} > 255", refererLen);
            }
        }
        byte[] refererBytes = readPaddedBytes(buf, refererLen);
        int userAgentLen = buf.getInt();
        if (userAgentLen > 128) {
            if (userAgentLen > 512) {
                throw new Exception("userAgentLen = " + userAgentLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad httpuseragent length {0} > 128", userAgentLen);
            }
        }
        byte[] userAgentBytes = readPaddedBytes(buf, userAgentLen);
        int xffLen = buf.getInt();
        if (xffLen > 64) {
            if (xffLen > 512) {
                throw new Exception("xffLen = " + xffLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad httpxff length {0} > 64", xffLen);
            }
        }
        byte[] xffBytes = readPaddedBytes(buf, xffLen);
        int authUserLen = buf.getInt();
        if (authUserLen > 32) {
            if (authUserLen > 512) {
                throw new Exception("authUserLen = " + authUserLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad httpauthuser length {0} > 32", authUserLen);
            }
        }
        byte[] authUserBytes = readPaddedBytes(buf, authUserLen);
        int mimeTypeLen = buf.getInt();
        if (mimeTypeLen > 64) {
            if (mimeTypeLen > 512) {
                throw new Exception("mimeTypeLen = " + mimeTypeLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad httpmimetype length {0} > 64", mimeTypeLen);
            }
        }
        byte[] mimeTypeBytes = readPaddedBytes(buf, mimeTypeLen);
        long reqBytes = buf.getLong();
        long respBytes = buf.getLong();
        int duration = buf.getInt();
        int status = buf.getInt();
        // The method and protocol keys are always stored, even when every string is empty.
        store.put("httpmethod", httpMethodName(method));
        store.put("httpprotocol", Integer.toString(protocolMajor) + "." + Integer.toString(protocolMinor));
        if (hostBytes.length > 0) {
            try {
                store.put("httphost", new String(hostBytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad httphost {0}", e.toString());
                }
            }
        }
        if (userAgentBytes.length > 0) {
            try {
                store.put("httpuseragent", new String(userAgentBytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad httpuseragent {0}", e.toString());
                }
            }
        }
        if (xffBytes.length > 0) {
            try {
                store.put("httpxff", new String(xffBytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad httpxff {0}", e.toString());
                }
            }
        }
        if (authUserBytes.length > 0) {
            try {
                store.put("httpauthuser", new String(authUserBytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad httpauthuser {0}", e.toString());
                }
            }
        }
        if (mimeTypeBytes.length > 0) {
            try {
                store.put("httpmimetype", new String(mimeTypeBytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad httpmimetype {0}", e.toString());
                }
            }
        }
        if (uriBytes.length > 0) {
            try {
                String url = new String(uriBytes, "US-ASCII");
                store.put("httpurl", url);
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad URI encoding, {0}", e.getMessage());
                }
            }
        }
        if (refererBytes.length > 0) {
            try {
                String referer = new String(refererBytes, "US-ASCII");
                store.put("httpreferer", referer);
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad referer URI encoding, {0}", e.getMessage());
                }
            }
        }
        // Stored unsigned, so a status word with bit 31 set stays positive.
        store.put("httpstatus", unsignedInt(status));
        store.put("bytes", reqBytes + respBytes);
        store.put("reqbytes", reqBytes);
        store.put("respbytes", respBytes);
        store.put("duration", duration);
        store.put("requests", ONE);
    }

    /**
     * URL and host are both optional; each logs over its soft limit and throws over 512.
     */
    private static void decodeHttpProxy(ByteBuffer buf, FlowKeyStore store)
            throws Exception {
        int urlLen = buf.getInt();
        if (urlLen > 255) {
            if (urlLen > 512) {
                throw new Exception("uriLen = " + urlLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad uri length {0} > 255", urlLen);
            }
        }
        byte[] urlBytes = readPaddedBytes(buf, urlLen);
        int hostLen = buf.getInt();
        if (hostLen > 64) {
            if (hostLen > 512) {
                throw new Exception("hostLen = " + hostLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad host length {0} > 64", hostLen);
            }
        }
        byte[] hostBytes = readPaddedBytes(buf, hostLen);
        if (urlLen > 0) {
            try {
                String url = new String(urlBytes, "US-ASCII");
                store.put("httpproxyurl", url);
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad proxy URI encoding, {0}", e.getMessage());
                }
            }
        }
        if (hostLen > 0) {
            try {
                String host = new String(hostBytes, "US-ASCII");
                store.put("httpproxyhost", host);
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad proxy host encoding, {0}", e.getMessage());
                }
            }
        }
    }

    /**
     * Direction 1 and 2 give received and sent; other values store no tcpdirection. Zero MSS,
     * PMTU, cwnd, RTT and minimum RTT values are left out, while unacked, lost, retransmitted and
     * reordering counts are always stored.
     */
    private static void decodeTcpInfo(ByteBuffer buf, FlowKeyStore store)
            throws Exception {
        int direction = buf.getInt();
        long sndMss = unsignedInt(buf.getInt());
        long rcvMss = unsignedInt(buf.getInt());
        long unacked = unsignedInt(buf.getInt());
        long lost = unsignedInt(buf.getInt());
        long retrans = unsignedInt(buf.getInt());
        long pmtu = unsignedInt(buf.getInt());
        long rtt = unsignedInt(buf.getInt());
        long rttVar = unsignedInt(buf.getInt());
        long cwndSnd = unsignedInt(buf.getInt());
        long reordering = unsignedInt(buf.getInt());
        long rttMin = unsignedInt(buf.getInt());

        switch (direction) {
            case 1:
                store.put("tcpdirection", "received");
                break;
            case 2:
                store.put("tcpdirection", "sent");
                break;
        }

        // Every field is widened as unsigned, so these positive checks only exclude zero.
        if (sndMss > 0) {
            store.put("tcpmsssnd", sndMss);
        }
        if (rcvMss > 0) {
            store.put("tcpmssrcv", rcvMss);
        }
        store.put("tcpunacked", unacked);
        store.put("tcplost", lost);
        store.put("tcpretrans", retrans);
        if (pmtu > 0) {
            store.put("tcppmtu", pmtu);
        }
        if (cwndSnd > 0) {
            store.put("tcpcwndsnd", cwndSnd);
        }
        store.put("tcpreordering", reordering);

        if (rtt > 0) {
            store.put("tcprtt", rtt);
            // add estimated transport bits-per-second
            if (cwndSnd > 0 && sndMss > 0) {
                // cwnd times MSS times 8000000 over rtt: cwnd 10, MSS 1460 and rtt 20000 give
                // 5840000.
                store.put("tcpsndbps", (cwndSnd * sndMss * 8000000L) / rtt);
            }
            if (rttVar > 0) {
                store.put("tcprttvar", rttVar);
                // The standard deviation is the square root of the variance, and tcprttserr
                // divides it by rtt: a variance of 400 gives 20, and with rtt 20000 that gives
                // 0.001.
                double rttSDev = Math.sqrt(rttVar);
                store.put("tcprttsdev", rttSDev);
                store.put("tcprttserr", rttSDev / rtt);
            }
        }
        if (rttMin > 0) {
            store.put("tcprttmin", rttMin);
            if (rtt > 0) {
                // tcprttwait is how far rtt exceeds the minimum: 25000 and 20000 give 5000.
                store.put("tcprttwait", rtt - rttMin);
            }
        }
    }

    /**
     * Each end is a pair of words formatted by formatPair, so 0 and 7 give 7 and 1 and 7 give 1.7;
     * an all-zero pair is left out.
     */
    private static void decodeSwitchPorts(ByteBuffer buf, FlowKeyStore store)
            throws Exception {
        int sourceHi = buf.getInt();
        int sourceLo = buf.getInt();
        int destHi = buf.getInt();
        int destLo = buf.getInt();
        if (sourceHi != 0 || sourceLo != 0) {
            store.put("dssource", formatPair(sourceHi, sourceLo));
        }
        if (destHi != 0 || destLo != 0) {
            store.put("dsdestination", formatPair(destHi, destLo));
        }
    }

    /**
     * v2/v4 counter samples hold one fixed block chosen by counters_type with no length, so each
     * type must consume exactly its size. Types 1, 4 and 6 read only the generic interface block,
     * and 2 adds the Ethernet block. Types 3 and 5 skip 72 and 80 extra bytes, and 7 skips 28
     * bytes with no interface block. Unlike the v5 path, neither finish nor
     * CollectorFilters.filterSample runs.
     */
    private static void decodeCounterSampleV2(ByteBuffer buf, long sampleTime, AgentAddress agent, SnmpIfNameCache snmpIfCache, int dsIndex,
            AgentState agentState, int format) throws Exception {

        int seqNo = buf.getInt();
        String dsKey = formatDataSourceId(buf.getInt());
        CounterSampler ds = agentState.samplers.get(dsKey);

        // A failed sequence check calls restart and passes reset true to every decoder of this
        // sample.
        boolean reset = false;
        if (ds == null) {
            // new data source
            ds = new CounterSampler(sampleTime, seqNo);
            agentState.samplers.put(dsKey, ds);
        } else {
            reset = !ds.checkSequence(seqNo);
            if (reset) {
                // data source reset
                ds.restart();
            } else {
                // update data source time
                ds.touch(sampleTime);
            }
        }
        // The word after the source id is read and discarded.
        buf.getInt();
        int counters_type = buf.getInt();
        // An unknown type throws, since its size is unknown.
        switch (counters_type) {
            case 1:
                decodeGenericInterface(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, ds, reset);
                break;
            case 2:
                decodeGenericInterface(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, ds, reset);
                decodeEthernet(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, ds, reset);
                break;
            case 3:
                decodeGenericInterface(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, ds, reset);
                // The extra block is skipped by its fixed size.
                buf.position(buf.position() + 72);
                break;
            case 4:
                decodeGenericInterface(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, ds, reset);
                break;
            case 5:
                decodeGenericInterface(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, ds, reset);
                buf.position(buf.position() + 80);
                break;
            case 6:
                decodeGenericInterface(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, ds, reset);
                break;
            case 7:
                // No interface block for this type; its 28 bytes are skipped.
                buf.position(buf.position() + 28);
                break;
            default:
                throw new Exception("sFlow v2/4 counters_type=" + counters_type);
        }
    }

    /**
     * Each record is a format, a length and a body; afterwards the position is set to the record
     * end, skipping leftovers with a FINER log and throwing on an overrun. Every decoder gets the
     * same sampler and reset flag, so a reset applies to every record of the sample.
     */
    private static void decodeCounterRecords(ByteBuffer buf, long sampleTime, AgentAddress agent, SnmpIfNameCache snmpIfCache, int dsIndex,
            String dsKey, CounterSampler samples, final boolean reset) throws Exception {
        int recordCount = buf.getInt();
        for (int recordNo = 0; recordNo < recordCount; recordNo++) {
            int format = buf.getInt();
            int flowLength = buf.getInt();
            // end is taken before dispatch so unknown formats can be skipped and known ones
            // checked.
            int end = buf.position() + flowLength;
            switch (format) {
                case 1:
                    decodeGenericInterface(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2:
                    decodeEthernet(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 6:
                    decodeWifi(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 7:
                    decodeLag(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 10:
                    decodeOptical(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 11:
                    decodePfc(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 1001:
                    decodeProcessor(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 1002:
                    decodeRadio(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 1004:
                    decodeOpenFlowPort(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 1005:
                    readIfName(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2000:
                    readHostName(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2001:
                    readHostAdapters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples);
                    break;
                case 2002:
                    readHostParent(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2003:
                    readHostCpu(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset, end);
                    break;
                case 2004:
                    readMemory(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2005:
                    readDiskIo(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2006:
                    readNetIo(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2007:
                    readIpCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2008:
                    readIcmpCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2009:
                    readTcpCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2010:
                    readUdpCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2100:
                    readNodeCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2101:
                    readVirCpuCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2102:
                    readVirMemCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2103:
                    readVirDiskCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2104:
                    readVirNetCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2105:
                    readJvmInfo(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2106:
                    readJvmCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2201:
                    readHttpCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2202:
                    readAppCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2203:
                    readAppResourceCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2204:
                    reportMemcache(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2206:
                    readWorkerCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2207:
                    readOvsDpCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                // These two formats are skipped by length without being decoded.
                case 17612802:
                    buf.position(end);
                    break;
                case 17612809:
                    buf.position(end);
                    break;
                case 18075651:
                    reportBcm(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 23359489:
                    reportNvml(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 167288833:
                    reportA10(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                default:
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.log(Level.FINER, "unknown sFlow v5 counter record type {0} agent {1}",
                                new Object[]{format, agent.toString()});
                    }
                    buf.position(end);
                    break;
            } // end of switch

            // make sure there are no extra bytes left in the record
            if (buf.position() != end) {
                // Reading past the end throws and abandons the rest of the sample.
                if (buf.position() >= end) {
                    // overrun
                    throw new Exception("bad record length for counter " + format);
                } else {
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.log(Level.FINER, "unknown data in counter record {0} agent {1}",
                                new Object[]{format, agent.toString()});
                    }
                    buf.position(end);
                }
            }
        }
    }

    /**
     * Reads the sequence number and packed source id, finds or creates the sampler for that
     * datasource, decodes the records, then calls finish and CollectorFilters.filterSample with
     * false. The indexed variant passes true.
     */
    private static void decodeCounterSample(ByteBuffer buf, long sampleTime, AgentAddress agent, SnmpIfNameCache snmp, int dsIndex, AgentState agentState)
            throws Exception {
        // Taken before the sequence number, so filterSample gets the whole sample body.
        int startPos = buf.position();
        int seqNo = buf.getInt();
        String dsKey = formatDataSourceId(buf.getInt());
        CounterSampler samples = agentState.samplers.get(dsKey);

        boolean reset = false;
        if (samples == null) {
            // new data source
            samples = new CounterSampler(sampleTime, seqNo);
            agentState.samplers.put(dsKey, samples);
        } else {
            reset = !samples.checkSequence(seqNo);
            if (reset) {
                // data source reset
                samples.restart();
            } else {
                // update data source time
                samples.touch(sampleTime);
            }
        }

        decodeCounterRecords(buf, sampleTime, agent, snmp, dsIndex, dsKey, samples, reset);

        // finish runs only when every record decoded; an exception skips it and the filter.
        samples.finish(sampleTime);
        CollectorFilters.filterSample(buf, startPos, agent, snmp, dsIndex, agentState, dsKey, samples, false, sampleTime);
    }

    /**
     * Same steps as decodeCounterSample, but the datasource is given as two words.
     */
    private static void decodeCounterSampleIndexed(ByteBuffer buf, long sampleTime, AgentAddress agent, SnmpIfNameCache snmp, int dsIndex, AgentState agentState)
            throws Exception {
        int startPos = buf.position();
        int seqNo = buf.getInt();
        // formatPair of type and index, so 0 and 12 give 12 and 1 and 12 give 1.12.
        String dsKey = formatPair(buf.getInt(), buf.getInt());
        CounterSampler samples = agentState.samplers.get(dsKey);

        boolean reset = false;
        if (samples == null) {
            // new data source
            samples = new CounterSampler(sampleTime, seqNo);
            agentState.samplers.put(dsKey, samples);
        } else {
            reset = !samples.checkSequence(seqNo);
            if (reset) {
                // data source reset
                samples.restart();
            } else {
                // update data source time
                samples.touch(sampleTime);
            }
        }

        decodeCounterRecords(buf, sampleTime, agent, snmp, dsIndex, dsKey, samples, reset);

        samples.finish(sampleTime);
        CollectorFilters.filterSample(buf, startPos, agent, snmp, dsIndex, agentState, dsKey, samples, true, sampleTime);
    }

/**
 * Static decoders for sFlow counter structures. Each one reads its fields from buf in buf's byte
 * order and reads every field, even ones it does not report, so the buffer position ends right
 * after the structure. Values are passed to the sampler under fixed metric names. A too-short
 * buffer throws BufferUnderflowException, and any gauges already set for that structure stay set.
 */
    // ifType names indexed by IANA ifType number; index 0 is unassigned
    private static final String[] IF_TYPE_NAMES = {null, "other", "regular1822", "hdh1822", "ddnX25", "rfc877x25",
            "ethernetCsmacd", "iso88023Csmacd", "iso88024TokenBus", "iso88025TokenRing", "iso88026Man", "starLan",
            "proteon10Mbit", "proteon80Mbit", "hyperchannel", "fddi", "lapb", "sdlc", "ds1", "e1", "basicISDN",
            "primaryISDN", "propPointToPointSerial", "ppp", "softwareLoopback", "eon", "ethernet3Mbit", "nsip", "slip",
            "ultra", "ds3", "sip", "frameRelay", "rs232", "para", "arcnet", "arcnetPlus", "atm", "miox25", "sonet",
            "x25ple", "iso88022llc", "localTalk", "smdsDxi", "frameRelayService", "v35", "hssi", "hippi", "modem",
            "aal5", "sonetPath", "sonetVT", "smdsIcip", "propVirtual", "propMultiplexor", "ieee80212", "fibreChannel",
            "hippiInterface", "frameRelayInterconnect", "aflane8023", "aflane8025", "cctEmul", "fastEther", "isdn",
            "v11", "v36", "g703at64k", "g703at2mb", "qllc", "fastEtherFX", "channel", "ieee80211", "ibm370parChan",
            "escon", "dlsw", "isdns", "isdnu", "lapd", "ipSwitch", "rsrb", "atmLogical", "ds0", "ds0Bundle", "bsc",
            "async", "cnr", "iso88025Dtr", "eplrs", "arap", "propCnls", "hostPad", "termPad", "frameRelayMPI", "x213",
            "adsl", "radsl", "sdsl", "vdsl", "iso88025CRFPInt", "myrinet", "voiceEM", "voiceFXO", "voiceFXS",
            "voiceEncap", "voiceOverIp", "atmDxi", "atmFuni", "atmIma", "pppMultilinkBundle", "ipOverCdlc",
            "ipOverClaw", "stackToStack", "virtualIpAddress", "mpc", "ipOverAtm", "iso88025Fibre", "tdlc",
            "gigabitEthernet", "hdlc", "lapf", "v37", "x25mlp", "x25huntGroup", "transnpHdlc", "interleave", "fast",
            "ip", "docsCableMaclayer", "docsCableDownstream", "docsCableUpstream", "a12MppSwitch", "tunnel", "coffee",
            "ces", "atmSubInterface", "l2vlan", "l3ipvlan", "l3ipxvlan", "digitalPowerline", "mediaMailOverIp", "dtm",
            "dcn", "ipForward", "msdsl", "ieee1394", "if-gsn", "dvbRccMacLayer", "dvbRccDownstream", "dvbRccUpstream",
            "atmVirtual", "mplsTunnel", "srp", "voiceOverAtm", "voiceOverFrameRelay", "idsl", "compositeLink",
            "ss7SigLink", "propWirelessP2P", "frForward", "rfc1483", "usb", "ieee8023adLag", "bgppolicyaccounting",
            "frf16MfrBundle", "h323Gatekeeper", "h323Proxy", "mpls", "mfSigLink", "hdsl2", "shdsl", "ds1FDL", "pos",
            "dvbAsinln", "dvbAsiOut", "plc", "nfas", "tr008", "gr303RDT", "gr303IDT", "isup",
            "propDocsWirelessMaclayer", "propDocsWirelessDownstream", "propDocsWirelessUpstream", "hiperlan2",
            "propBWAp2Mp", "sonetOverheadChannel", "digitalWrapperOverheadChannel", "aal2", "radioMAC", "atmRadio",
            "imt", "mvl", "reachDSL", "frDlciEndPt", "atmVciEndPt", "opticalChannel", "opticalTransport", "propAtm",
            "voiceOverCable", "infiniband", "teLink", "q2931", "virtualTg", "sipTg", "sipSig",
            "docsCableUpstreamChannel", "econet", "pon155", "pon622", "bridge", "linegroup", "voiceEMFGD",
            "voiceFGDEANA", "voiceDID", "mpegTransport", "sixToFour", "gtp", "pdnEtherLoop1", "pdnEtherLoop2",
            "opticalChannelGroup", "homepna", "gfp", "ciscoISLvlan", "actelisMetaLOOP", "fcipLink", "rpr", "qam", "lmp",
            "cblVectaStar", "docsCableMCmtsDownstream", "adsl2", "macSecControlledIF", "macSecUncontrolledIF",
            "aviciOpticalEther", "atmbond", "voiceFGDOS", "mocaVersion1", "ieee80216WMAN", "adsl2plus",
            "dvbRcsMacLayer", "dvbTdm", "dvbRcsTdma", "x86Laps", "wwanPP", "wwanPP2", "voiceEBS", "ifPwType", "ilan",
            "pip", "aluELP", "gpon"};

    /**
     * Index 0 maps to null, which decodeGenericInterface treats as no iftype; negative or
     * out-of-table types give unknown(n).
     */
    private static String ifTypeName(int type) {
        String name;
        if (type >= 0 && type < IF_TYPE_NAMES.length) {
            name = IF_TYPE_NAMES[type];
        } else {
            name = "unknown(" + type + ")";
        }
        return name;
    }

    private static final String[] IF_DIRECTION_NAMES = {"unknown", "full-duplex", "half-duplex", "in", "out"};

    /**
     * 1 gives full-duplex, and 7 or a negative value gives unknown(n).
     */
    private static String ifDirectionName(int direction) {
        String name;
        if (direction >= 0 && direction < IF_DIRECTION_NAMES.length) {
            name = IF_DIRECTION_NAMES[direction];
        } else {
            name = "unknown(" + direction + ")";
        }
        return name;
    }

    /**
     * Reads every field first, then reports. Status bit 0 is admin state and bit 1 operational
     * state, so 3 gives up and up and 1 gives up and down. The utilizations read the current
     * ifinoctets and ifoutoctets values through getMetric after the counter64 calls, times 800
     * over ifSpeed: 12500000 on a speed of 1000000000 gives 10.0.
     */
    private static void decodeGenericInterface(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean reset) throws Exception {
        int ifIndex = buf.getInt();
        int ifType = buf.getInt();
        long ifSpeed = buf.getLong();
        int ifDirection = buf.getInt();
        int ifStatus = buf.getInt();
        long ifInOctets = buf.getLong();
        int ifInUcastPkts = buf.getInt();
        int ifInMulticastPkts = buf.getInt();
        int ifInBroadcastPkts = buf.getInt();
        int ifInDiscards = buf.getInt();
        int ifInErrors = buf.getInt();
        int ifInUnknownProtos = buf.getInt();
        long ifOutOctets = buf.getLong();
        int ifOutUcastPkts = buf.getInt();
        int ifOutMulticastPkts = buf.getInt();
        int ifOutBroadcastPkts = buf.getInt();
        int ifOutDiscards = buf.getInt();
        int ifOutErrors = buf.getInt();
        // promiscuous mode, not reported
        buf.getInt();
        // The index is kept as an unsigned string, the same form flow samples use for
        // inputifindex.
        String ifIndexName = Long.toString(unsignedInt(ifIndex));
        // The name lookup is started before any gauge for this interface is stored.
        cache.maybeQueryIfName(agent, ifIndexName, now);
        String ifTypeText = ifTypeName(ifType);
        sampler.gauge(cache, agent, sourceId, dataSource, "ifindex", ifIndexName, now, reset);
        // Index 0 and types between the table's end and the range check are not affected: only
        // index 0 yields null and is left out.
        if (ifTypeText != null) {
            sampler.gauge(cache, agent, sourceId, dataSource, "iftype", ifTypeText, now, reset);
        }
        sampler.gauge(cache, agent, sourceId, dataSource, "ifspeed", Long.valueOf(ifSpeed), now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "ifdirection", ifDirectionName(ifDirection), now, reset);
        // Only the low two bits of the status word are used.
        sampler.gauge(cache, agent, sourceId, dataSource, "ifadminstatus", (ifStatus & 1) == 0 ? "down" : "up", now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "ifoperstatus", (ifStatus & 2) == 0 ? "down" : "up", now, reset);
        sampler.counter64(cache, agent, sourceId, dataSource, "ifinoctets", ifInOctets, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "ifinucastpkts", ifInUcastPkts, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "ifinmulticastpkts", ifInMulticastPkts, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "ifinbroadcastpkts", ifInBroadcastPkts, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "ifindiscards", ifInDiscards, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "ifinerrors", ifInErrors, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "ifinunknownprotos", ifInUnknownProtos, now, reset);
        sampler.counter64(cache, agent, sourceId, dataSource, "ifoutoctets", ifOutOctets, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "ifoutucastpkts", ifOutUcastPkts, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "ifoutmulticastpkts", ifOutMulticastPkts, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "ifoutbroadcastpkts", ifOutBroadcastPkts, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "ifoutdiscards", ifOutDiscards, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "ifouterrors", ifOutErrors, now, reset);
        // A speed of 0 would divide by zero, so utilization is only computed for a positive speed.
        if (ifSpeed > 0L) {
            // utilization in percent: bytes/s * 8 bits * 100 / speed
            MetricSeries inOctets = cache.getMetric(dataSource, "ifinoctets");
            if (inOctets != null && inOctets.getValue(now) instanceof Number number) {
                sampler.gauge(cache, agent, sourceId, dataSource, "ifinutilization", number.doubleValue() * 800.0 / ifSpeed, now, reset);
            }
            MetricSeries outOctets = cache.getMetric(dataSource, "ifoutoctets");
            if (outOctets != null && outOctets.getValue(now) instanceof Number number1) {
                sampler.gauge(cache, agent, sourceId, dataSource, "ifoututilization", number1.doubleValue() * 800.0 / ifSpeed, now, reset);
            }
        }
        // int sums of the three packet counters, so they wrap in two's complement past
        // Integer.MAX_VALUE before reaching counter.
        sampler.counter(cache, agent, sourceId, dataSource, "ifinpkts", ifInUcastPkts + ifInMulticastPkts + ifInBroadcastPkts, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "ifoutpkts", ifOutUcastPkts + ifOutMulticastPkts + ifOutBroadcastPkts, now, reset);
    }

    /**
     * Thirteen 32-bit counters, each passed on as a counter with an eth_ prefix.
     */
    private static void decodeEthernet(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean reset) throws Exception {
        int alignmentErrors = buf.getInt();
        int fcsErrors = buf.getInt();
        int singleCollisions = buf.getInt();
        int multipleCollisions = buf.getInt();
        int sqeTestErrors = buf.getInt();
        int deferredTx = buf.getInt();
        int lateCollisions = buf.getInt();
        int excessiveCollisions = buf.getInt();
        int internalMacTxErrors = buf.getInt();
        int carrierSenseErrors = buf.getInt();
        int frameTooLongs = buf.getInt();
        int internalMacRxErrors = buf.getInt();
        int symbolErrors = buf.getInt();
        sampler.counter(cache, agent, sourceId, dataSource, "eth_alignmenterrors", alignmentErrors, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "eth_fcserrors", fcsErrors, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "eth_singlecollisions", singleCollisions, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "eth_multiplecollisions", multipleCollisions, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "eth_sqetesterrors", sqeTestErrors, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "eth_deferredtx", deferredTx, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "eth_latecollisions", lateCollisions, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "eth_excessivecollisions", excessiveCollisions, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "eth_internalmactxerrors", internalMacTxErrors, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "eth_carriersenseerrors", carrierSenseErrors, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "eth_toolongs", frameTooLongs, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "eth_internalmacrxerrors", internalMacRxErrors, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "eth_symbolerrors", symbolErrors, now, reset);
    }

    /**
     * Twenty words; every one is a counter except associations.
     */
    private static void decodeWifi(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean reset) throws Exception {
        int txFragments = buf.getInt();
        int txMulticasts = buf.getInt();
        int failures = buf.getInt();
        int retries = buf.getInt();
        int multiRetries = buf.getInt();
        int duplicates = buf.getInt();
        int rtsSuccesses = buf.getInt();
        int rtsFailures = buf.getInt();
        int ackFailures = buf.getInt();
        int rxFragments = buf.getInt();
        int rxMulticasts = buf.getInt();
        int fcsErrors = buf.getInt();
        int txFrames = buf.getInt();
        int wepUnencryptable = buf.getInt();
        int qosDiscardedFragments = buf.getInt();
        int associations = buf.getInt();
        int qosCfPollsReceived = buf.getInt();
        int qosCfPollsUnused = buf.getInt();
        int qosCfPollsUnusable = buf.getInt();
        int qosCfPollsLost = buf.getInt();
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_txfragments", txFragments, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_txmulticasts", txMulticasts, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_failures", failures, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_retries", retries, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_multiretries", multiRetries, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_duplicates", duplicates, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_rtssuccesses", rtsSuccesses, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_rtsfailures", rtsFailures, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_ackfailures", ackFailures, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_rxfragments", rxFragments, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_rxmulticasts", rxMulticasts, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_fcserrors", fcsErrors, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_txframes", txFrames, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_wepunencryptable", wepUnencryptable, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_qosdiscardedfragments", qosDiscardedFragments, now, reset);
        // The number of associations is passed as a gauge, the only non-counter here.
        sampler.gauge(cache, agent, sourceId, dataSource, "wifi_associations", Integer.valueOf(associations), now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_qoscfprx", qosCfPollsReceived, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_qoscfpunused", qosCfPollsUnused, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_qoscfpunuseable", qosCfPollsUnusable, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "wifi_qoscfplost", qosCfPollsLost, now, reset);
    }

    /**
     * Each of the four state bytes is reported as an 8-digit binary string, so 0x3d gives
     * 00111101. The two system ids are read through readMacAddress, each consuming its two
     * reserved bytes.
     */
    private static void decodeLag(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean reset) throws Exception {
        MacAddress actorSystemId = readMacAddress(buf);
        MacAddress partnerSystemId = readMacAddress(buf);
        int attachedAggId = buf.getInt();
        // Single bytes with no padding between them, read unsigned.
        int actorAdminState = unsignedByte(buf.get());
        int actorOperState = unsignedByte(buf.get());
        int partnerAdminState = unsignedByte(buf.get());
        int partnerOperState = unsignedByte(buf.get());
        int lacpdusRx = buf.getInt();
        int markerPdusRx = buf.getInt();
        int markerResponsePdusRx = buf.getInt();
        int unknownRx = buf.getInt();
        int illegalRx = buf.getInt();
        int lacpdusTx = buf.getInt();
        int markerPdusTx = buf.getInt();
        int markerResponsePdusTx = buf.getInt();
        sampler.gauge(cache, agent, sourceId, dataSource, "agg_actorsystemid", actorSystemId.toString(), now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "agg_partneropersystemid", partnerSystemId.toString(), now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "agg_attachedaggid", Long.toString(unsignedInt(attachedAggId)), now, reset);
        // Eight digits so every bit is visible, including leading zeros.
        sampler.gauge(cache, agent, sourceId, dataSource, "agg_actoradminstate", formatBinary(actorAdminState, 8), now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "agg_actoroperstate", formatBinary(actorOperState, 8), now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "agg_partneradminstate", formatBinary(partnerAdminState, 8), now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "agg_partneroperstate", formatBinary(partnerOperState, 8), now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "agg_lacpdusrx", lacpdusRx, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "agg_markerpdusrx", markerPdusRx, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "agg_markerresponsepdusrx", markerResponsePdusRx, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "agg_unknownrx", unknownRx, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "agg_illegalrx", illegalRx, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "agg_lacpdustx", lacpdusTx, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "agg_markerpdustx", markerPdusTx, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "agg_markerresponsepdustx", markerResponsePdusTx, now, reset);
    }

    /**
     * Module voltage and temperature are stored signed, and id and lane count unsigned. Lane
     * fields are named by loop position, not laneIndex, so the first lane is always
     * opt_tx_power_0. A lane count larger than the data runs into BufferUnderflowException.
     */
    private static void decodeOptical(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean reset) throws Exception {
        int moduleId = buf.getInt();
        int moduleLanes = buf.getInt();
        int moduleVoltage = buf.getInt();
        int moduleTemperature = buf.getInt();
        sampler.gauge(cache, agent, sourceId, dataSource, "opt_module_id", unsignedInt(moduleId), now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "opt_module_lanes", unsignedInt(moduleLanes), now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "opt_module_voltage", moduleVoltage, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "opt_module_temperature", moduleTemperature, now, reset);
        int numLanes = buf.getInt();
        sampler.gauge(cache, agent, sourceId, dataSource, "opt_num_lanes", numLanes, now, reset);
        // Each lane is ten words.
        for (int lane = 0; lane < numLanes; lane++) {
            int laneIndex = buf.getInt();
            int txBiasCurrent = buf.getInt();
            int txPower = buf.getInt();
            int txPowerMin = buf.getInt();
            int txPowerMax = buf.getInt();
            int txWavelength = buf.getInt();
            int rxPower = buf.getInt();
            int rxPowerMin = buf.getInt();
            int rxPowerMax = buf.getInt();
            int rxWavelength = buf.getInt();
            // laneIndex is reported as a value, opt_index_N, while N is the loop position.
            sampler.gauge(cache, agent, sourceId, dataSource, "opt_index_" + lane, laneIndex, now, reset);
            sampler.gauge(cache, agent, sourceId, dataSource, "opt_tx_bias_current_" + lane, txBiasCurrent, now, reset);
            sampler.gauge(cache, agent, sourceId, dataSource, "opt_tx_power_" + lane, txPower, now, reset);
            sampler.gauge(cache, agent, sourceId, dataSource, "opt_tx_power_min_" + lane, txPowerMin, now, reset);
            sampler.gauge(cache, agent, sourceId, dataSource, "opt_tx_power_max_" + lane, txPowerMax, now, reset);
            sampler.gauge(cache, agent, sourceId, dataSource, "opt_tx_wavelength_" + lane, txWavelength, now, reset);
            sampler.gauge(cache, agent, sourceId, dataSource, "opt_rx_power_" + lane, rxPower, now, reset);
            sampler.gauge(cache, agent, sourceId, dataSource, "opt_rx_power_min_" + lane, rxPowerMin, now, reset);
            sampler.gauge(cache, agent, sourceId, dataSource, "opt_rx_power_max_" + lane, rxPowerMax, now, reset);
            sampler.gauge(cache, agent, sourceId, dataSource, "opt_rx_wavelength_" + lane, rxWavelength, now, reset);
        }
    }

    /**
     * Five 32-bit counters.
     */
    private static void decodePfc(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean reset) throws Exception {
        int requests = buf.getInt();
        int indications = buf.getInt();
        int pauseDuration = buf.getInt();
        int stormDetected = buf.getInt();
        int stormRestored = buf.getInt();
        sampler.counter(cache, agent, sourceId, dataSource, "pfc_requests", requests, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "pfc_indications", indications, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "pfc_pause_duration", pauseDuration, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "pfc_storm_detected", stormDetected, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "pfc_storm_restored", stormRestored, now, reset);
    }

    /**
     * Load values are in hundredths of a percent, so 2550 gives 25.5. Memory totals and free are
     * gauges.
     */
    private static void decodeProcessor(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean reset) throws Exception {
        int cpu5s = buf.getInt();
        int cpu1m = buf.getInt();
        int cpu5m = buf.getInt();
        long memTotal = buf.getLong();
        long memFree = buf.getLong();
        // CPU values are hundredths of a percent; skip values outside 0-100%
        if (cpu5s <= 10000 && cpu5s >= 0) {
            sampler.gauge(cache, agent, sourceId, dataSource, "cpu_5sec", cpu5s / 100.0, now, reset);
        }
        if (cpu1m <= 10000 && cpu1m >= 0) {
            sampler.gauge(cache, agent, sourceId, dataSource, "cpu_1min", cpu1m / 100.0, now, reset);
        }
        if (cpu5m <= 10000 && cpu5m >= 0) {
            sampler.gauge(cache, agent, sourceId, dataSource, "cpu_5min", cpu5m / 100.0, now, reset);
        }
        sampler.gauge(cache, agent, sourceId, dataSource, "mem_free", memFree, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "mem_total", memTotal, now, reset);
        // Used over total in float: total 8 and free 2 give 75.0.
        if (memTotal > 0L) {
            sampler.gauge(cache, agent, sourceId, dataSource, "mem_utilization", (float) (100.0 * ((float) (memTotal - memFree) / memTotal)), now, reset);
        }
    }

    /**
     * Both ratios divide by elapsedTime through sampler.ratio, with true as its flag argument.
     */
    private static void decodeRadio(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean reset) throws Exception {
        int elapsedTime = buf.getInt();
        int onChannelTime = buf.getInt();
        int onChannelBusyTime = buf.getInt();
        sampler.ratio(cache, agent, sourceId, dataSource, "radio_on_channel", onChannelTime, elapsedTime, true, now, reset);
        sampler.ratio(cache, agent, sourceId, dataSource, "radio_on_channel_busy", onChannelBusyTime, elapsedTime, true, now, reset);
    }

    static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Two lowercase digits per byte, high nibble first, so bytes 0x01 and 0xab give 01ab. The
     * masks keep sign extension of negative bytes out of the index.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int idx = 0; idx < bytes.length; idx++) {
            byte value = bytes[idx];
            builder.append(HEX_DIGITS[(value & 0xf0) >> 4]);
            builder.append(HEX_DIGITS[value & 0xf]);
        }
        return builder.toString();
    }

    /**
     * The 8-byte datapath id becomes 16 hex digits. The id and the unsigned port are stored as
     * gauges and also registered through putOpenFlowPort.
     */
    private static void decodeOpenFlowPort(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache,
            int sourceId, String dataSource, CounterSampler sampler, boolean reset) throws Exception {
        byte[] datapathIdBytes = new byte[8];
        buf.get(datapathIdBytes);
        int portNo = buf.getInt();
        String datapathId = toHex(datapathIdBytes);
        String port = Long.toString(unsignedInt(portNo));
        sampler.gauge(cache, agent, sourceId, dataSource, "of_dpid", datapathId, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "of_port", port, now, reset);
        // Registered after the gauges, keyed by this datasource.
        cache.putOpenFlowPort(agent, dataSource, datapathId, port, now);
    }

    /**
     * ceil(133.33...) / 100, which is 1.34, the same value as CEIL_FACTOR.
     */
    public static final double SCALE_FACTOR = Math.ceil(133.33333333333334) / 100.0;

    private static final LongAdder DATAGRAM_COUNT = new LongAdder();

    private static final LongAdder SAMPLE_COUNT = new LongAdder();




    /**
     * The tcp_rto values, tcp_maxconn and tcp_currestab are gauges; every other field is a
     * counter.
     */
    private static void readTcpCounters(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache, int sourceId, String dataSource, CounterSampler sampler, boolean reset) {
        int rtoAlgorithm = buf.getInt();
        int rtoMin = buf.getInt();
        int rtoMax = buf.getInt();
        int maxConn = buf.getInt();
        int activeOpens = buf.getInt();
        int passiveOpens = buf.getInt();
        int attemptFails = buf.getInt();
        int estabResets = buf.getInt();
        int currEstab = buf.getInt();
        int inSegs = buf.getInt();
        int outSegs = buf.getInt();
        int retransSegs = buf.getInt();
        int inErrs = buf.getInt();
        int outRsts = buf.getInt();
        int incSumErrs = buf.getInt();
        sampler.gauge(cache, agent, sourceId, dataSource, "tcp_rtoalgorithm", rtoAlgorithm, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "tcp_rtomin", rtoMin, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "tcp_rtomax", rtoMax, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "tcp_maxconn", maxConn, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "tcp_activeopens", activeOpens, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "tcp_passiveopens", passiveOpens, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "tcp_attemptfails", attemptFails, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "tcp_estabresets", estabResets, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "tcp_currestab", currEstab, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "tcp_insegs", inSegs, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "tcp_outsegs", outSegs, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "tcp_retranssegs", retransSegs, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "tcp_inerrs", inErrs, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "tcp_outrsts", outRsts, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "tcp_incsumerrs", incSumErrs, now, reset);
    }

    /**
     * Seven 32-bit counters.
     */
    private static void readUdpCounters(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache, int sourceId, String dataSource, CounterSampler sampler, boolean reset) {
        int udpInDatagrams = buf.getInt();
        int udpNoPorts = buf.getInt();
        int udpInErrors = buf.getInt();
        int udpOutDatagrams = buf.getInt();
        int udpRcvBufErrors = buf.getInt();
        int udpSndBufErrors = buf.getInt();
        int udpIncSumErrors = buf.getInt();
        sampler.counter(cache, agent, sourceId, dataSource, "udp_indatagrams", udpInDatagrams, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "udp_noports", udpNoPorts, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "udp_inerrors", udpInErrors, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "udp_outdatagrams", udpOutDatagrams, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "udp_rcvbuferrors", udpRcvBufErrors, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "udp_sndbuferrors", udpSndBufErrors, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "udp_incsumerrors", udpIncSumErrors, now, reset);
    }

    /**
     * All five fields are gauges; memory values are 64-bit.
     */
    private static void readNodeCounters(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache, int sourceId, String dataSource, CounterSampler sampler, boolean reset) {
        /*
         *  defines nodeCounters
         * {
         *     nodeCPUMHz  unsigned int,
         *     nodeCPUs  unsigned int,
         *     nodeMemory  hyper,
         *     nodeMemoryFree  hyper,
         *     nodeDomains  unsigned int
         * }
         */
        int nodeCPU = buf.getInt();
        int nodeCPUs = buf.getInt();
        long nodeMem = buf.getLong();
        long memFree = buf.getLong();
        int nodeDomains = buf.getInt();
        sampler.gauge(cache, agent, sourceId, dataSource, "node_cpu_mhz", nodeCPU, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "node_cpus", nodeCPUs, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "node_mem_total", nodeMem, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "node_mem_free", memFree, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "node_domains", nodeDomains, now, reset);
    }

    /**
     * 1 gives running, and 9 gives unknown(9).
     */
    private static String domainStateName(int state) {
        String name;
        if (state < DOMAIN_STATES.length) {
            name = DOMAIN_STATES[state];
        } else {
            name = "unknown(" + state + ")";
        }
        return name;
    }

    /**
     * State is a gauge name, and the CPU time goes to rateCounter as vir_cpu_utilization rather
     * than to a plain counter.
     */
    private static void readVirCpuCounters(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache, int sourceId, String dataSource, CounterSampler sampler, boolean reset) {
        /*
         * defines virCpuCounters {
         * state unsigned int,
         * cpuTime unsigned int,
         * nrVirtCpu unsigned int
         * }
         */
        int cpuState = buf.getInt();
        int cpuTime = buf.getInt();
        int nrVirtCpu = buf.getInt();
        sampler.gauge(cache, agent, sourceId, dataSource, "vir_cpu_state", domainStateName(cpuState), now, reset);
        // rateCounter gets the raw time value.
        sampler.rateCounter(cache, agent, sourceId, dataSource, "vir_cpu_utilization", cpuTime, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "vir_cpu_num", nrVirtCpu, now, reset);
    }

    /**
     * Free and utilization are reported only for a positive maximum.
     */
    private static void readVirMemCounters(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache, int sourceId, String dataSource, CounterSampler sampler, boolean reset) {
        /*
         * defines virMemoryCounter {
         * memory hyper,
         * maxMemory hyper
         * }
         */
        long memory = buf.getLong();
        long maxMemory = buf.getLong();
        sampler.gauge(cache, agent, sourceId, dataSource, "vir_mem_used", memory, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "vir_mem_total", maxMemory, now, reset);
        // Used 2 of 8 gives vir_mem_free 6 and vir_mem_utilization 25.0.
        if (maxMemory > 0) {
            sampler.gauge(cache, agent, sourceId, dataSource, "vir_mem_free", maxMemory - memory, now, reset);
            sampler.gauge(cache, agent, sourceId, dataSource, "vir_mem_utilization", 100.0 * ((float) memory / (float) maxMemory), now, reset);
        }
    }

    /**
     * Sizes are gauges and request counts counters; byte totals use counter64.
     */
    private static void readVirDiskCounters(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache, int sourceId, String dataSource, CounterSampler sampler, boolean reset) {
        /*
         *   defines virDiskCounters {
         *                 capacity hyper, -- logical size in bytes
         *                 allocation hyper, -- current allocation in bytes
         *                 available hyper, -- remaining free bytes
         *                 rd_req unsigned int, -- number of read requests
         *                 rd_bytes hyper, -- number of read bytes
         *                 wr_req unsigned int, -- number of write requests
         *                 wr_bytes hyper, -- number of written bytes
         *                 errs unsigned int -- read/write errors
         *              }
         */
        long capacity = buf.getLong();
        long allocation = buf.getLong();
        long available = buf.getLong();
        int rd_req = buf.getInt();
        long rd_bytes = buf.getLong();
        int wr_req = buf.getInt();
        long wr_bytes = buf.getLong();
        int errs = buf.getInt();

        sampler.gauge(cache, agent, sourceId, dataSource, "vir_disk_capacity", capacity, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "vir_disk_allocation", allocation, now, reset);
        // The remaining free bytes are stored as vir_disk_physical.
        sampler.gauge(cache, agent, sourceId, dataSource, "vir_disk_physical", available, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "vir_reads", rd_req, now, reset);
        sampler.counter64(cache, agent, sourceId, dataSource, "vir_bytes_read", rd_bytes, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "vir_writes", wr_req, now, reset);
        sampler.counter64(cache, agent, sourceId, dataSource, "vir_bytes_written", wr_bytes, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "vir_errors", errs, now, reset);
    }

    /**
     * Byte totals are 64-bit counters and packet, error and drop counts are 32-bit counters.
     */
    private static void readVirNetCounters(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache, int sourceId, String dataSource, CounterSampler sampler, boolean reset) {
        /*
         * defines virt network stats
         *   {
         *                 rx_bytes hyper, -- total bytes received, from first to last boot
         *                 rx_packets unsigned int, -- total packets received, from first to last boot
         *                 rx_errs unsigned int, -- total receive errors, from first to last boot
         *                 rx_drop unsigned int, -- total receive drops, from first to last boot
         *                 tx_bytes hyper, -- total bytes transmitted, from first to last boot
         *                 tx_packets unsigned int, -- total packets transmitted, from first to last boot
         *                 tx_errs unsigned int, -- total transmission errors, from first to last boot
         *                 tx_drop unsigned int -- total transmission drops, from first to last boot
         *              }
         */
        long rx_bytes = buf.getLong();
        int rx_packets = buf.getInt();
        int rx_errs = buf.getInt();
        int rx_drop = buf.getInt();
        long tx_bytes = buf.getLong();
        int tx_packets = buf.getInt();
        int tx_errs = buf.getInt();
        int tx_drop = buf.getInt();
        sampler.counter64(cache, agent, sourceId, dataSource, "vir_bytes_in", rx_bytes, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "vir_pkts_in", rx_packets, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "vir_errs_in", rx_errs, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "vir_drops_in", rx_drop, now, reset);
        sampler.counter64(cache, agent, sourceId, dataSource, "vir_bytes_out", tx_bytes, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "vir_pkts_out", tx_packets, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "vir_errs_out", tx_errs, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "vir_drops_out", tx_drop, now, reset);
    }

    /**
     * The limits of 64, 32 and 32 are hard and throw at once, unlike the soft limits of the flow
     * decoders.
     */
    private static void readJvmInfo(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache, int sourceId, String dataSource, CounterSampler sampler, boolean reset) throws Exception {
        int vmNameLen = buf.getInt();
        if (vmNameLen > 64) {
            throw new Exception("vmNameLen = " + vmNameLen);
        }
        byte[] vmName = readPaddedBytes(buf, vmNameLen);

        int vendorLen = buf.getInt();
        if (vendorLen > 32) {
            throw new Exception("vendorLen = " + vendorLen);
        }
        byte[] vendor = readPaddedBytes(buf, vendorLen);

        int vmVersionLen = buf.getInt();
        if (vmVersionLen > 32) {
            throw new Exception("versionLen = " + vmVersionLen);
        }
        byte[] vmVersion = readPaddedBytes(buf, vmVersionLen);

        // If the String cannot be built, all three names are dropped without a log.
        try {
            sampler.gauge(cache, agent, sourceId, dataSource, "jvm_name", new String(vmName, "US-ASCII"), now, reset);
            sampler.gauge(cache, agent, sourceId, dataSource, "jvm_vendor", new String(vendor, "US-ASCII"), now, reset);
            sampler.gauge(cache, agent, sourceId, dataSource, "jvm_version", new String(vmVersion, "US-ASCII"), now, reset);
        } catch (UnsupportedEncodingException ex) {
        }
    }

    /**
     * Heap and non-heap sizes, class total, thread counts and descriptor counts are gauges; GC
     * count, loaded and unloaded classes and started threads are counters.
     */
    private static void readJvmCounters(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache, int sourceId, String dataSource, CounterSampler sampler, boolean reset) {
        long heapInitial = buf.getLong();
        long heapUsed = buf.getLong();
        long heapCommitted = buf.getLong();
        long heapMax = buf.getLong();
        long nonHeapInitial = buf.getLong();
        long nonHeapUsed = buf.getLong();
        long nonHeapCommitted = buf.getLong();
        long nonHeapMax = buf.getLong();
        int gcCount = buf.getInt();
        int gcTime = buf.getInt();
        int classesLoaded = buf.getInt();
        int classesTotal = buf.getInt();
        int classesUnloaded = buf.getInt();
        int compilationTime = buf.getInt();
        int threadLive = buf.getInt();
        int threadDaemon = buf.getInt();
        int threadStarted = buf.getInt();
        int fdsOpen = buf.getInt();
        int fdsMax = buf.getInt();
        sampler.gauge(cache, agent, sourceId, dataSource, "jvm_heap_initial", heapInitial, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "jvm_heap_used", heapUsed, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "jvm_heap_committed", heapCommitted, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "jvm_heap_max", heapMax, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "jvm_non_heap_initial", nonHeapInitial, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "jvm_non_heap_used", nonHeapUsed, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "jvm_non_heap_committed", nonHeapCommitted, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "jvm_non_heap_max", nonHeapMax, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "jvm_gc_count", gcCount, now, reset);
        // GC time and compilation time go to rateCounter.
        sampler.rateCounter(cache, agent, sourceId, dataSource, "jvm_gc_utilization", gcTime, now, reset);
        sampler.rateCounter(cache, agent, sourceId, dataSource, "jvm_compilation_utilization", compilationTime, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "jvm_classes_loaded", classesLoaded, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "jvm_classes_unloaded", classesUnloaded, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "jvm_classes_total", classesTotal, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "jvm_thread_live", threadLive, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "jvm_thread_daemon", threadDaemon, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "jvm_thread_started", threadStarted, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "jvm_fds_open", fdsOpen, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "jvm_fds_max", fdsMax, now, reset);
    }

    /**
     * Fifteen 32-bit counters, plus http_requests.
     */
    private static void readHttpCounters(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache, int sourceId, String dataSource, CounterSampler sampler, boolean reset) {
        /*
         *   defines httpCounters {
         * 	method_option_count unsigned int;
         * 	method_get_count unsigned int;
         * 	method_head_count unsigned int;
         * 	method_post_count unsigned int;
         * 	method_put_count unsigned int;
         * 	method_delete_count unsigned int;
         * 	method_trace_count unsigned int;
         * 	method_connect_count unsigned int;
         * 	method_other_count unsigned int;
         * 	status_1XX_count unsigned int;
         * 	status_2XX_count unsigned int;
         * 	status_3XX_count unsigned int;
         * 	status_4XX_count unsigned int;
         * 	status_5XX_count unsigned int;
         * 	status_other_count unsigned int;
         *   }
         */
        int option_count = buf.getInt();
        int get_count = buf.getInt();
        int head_count = buf.getInt();
        int post_count = buf.getInt();
        int put_count = buf.getInt();
        int delete_count = buf.getInt();
        int trace_count = buf.getInt();
        int connect_count = buf.getInt();
        int method_other_count = buf.getInt();
        // int sum of the nine method counts.
        int requests = option_count + get_count + head_count + post_count
                + put_count + delete_count + trace_count + connect_count + method_other_count;
        int S_1XX_count = buf.getInt();
        int S_2XX_count = buf.getInt();
        int S_3XX_count = buf.getInt();
        int S_4XX_count = buf.getInt();
        int S_5XX_count = buf.getInt();
        int status_other_count = buf.getInt();
        sampler.counter(cache, agent, sourceId, dataSource, "http_method_option", option_count, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "http_method_get", get_count, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "http_method_head", head_count, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "http_method_post", post_count, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "http_method_put", put_count, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "http_method_delete", delete_count, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "http_method_trace", trace_count, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "http_method_connect", connect_count, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "http_method_other", method_other_count, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "http_status_1xx", S_1XX_count, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "http_status_2xx", S_2XX_count, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "http_status_3xx", S_3XX_count, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "http_status_4xx", S_4XX_count, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "http_status_5xx", S_5XX_count, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "http_status_other", status_other_count, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "http_requests", requests, now, reset);
    }

    /**
     * The 32-byte name limit throws here, and the name is stored only when non-empty.
     */
    private static void readAppCounters(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache, int sourceId, String dataSource, CounterSampler sampler, boolean reset) throws Exception {
        /*
         *  defines extendedAppCounters: application resource usage counters extending on the opaque_flow_data:
         * app_name string<32>; -- application name
         * status appStatus;
         */

        int appNameLen = buf.getInt();
        if (appNameLen > 32) {
            throw new Exception("appNameLen = " + appNameLen);
        }
        byte[] appName = readPaddedBytes(buf, appNameLen);

        int success = buf.getInt();
        int other = buf.getInt();
        int timeout = buf.getInt();
        int internal_error = buf.getInt();
        int bad_request = buf.getInt();
        int forbidden = buf.getInt();
        int too_large = buf.getInt();
        int not_implemented = buf.getInt();
        int not_found = buf.getInt();
        int unavailable = buf.getInt();
        int unauthorized = buf.getInt();

        // int sum of the eleven status counts, reported as app_requests.
        int requests = success + other + timeout + internal_error + bad_request + forbidden
                + too_large + not_implemented + not_found + unavailable + unauthorized;
        if (appName.length > 0) {
            try {
                sampler.gauge(cache, agent, sourceId, dataSource, "app_name", new String(appName, "UTF-8"), now, reset);
            } catch (UnsupportedEncodingException ex) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad app_name {0}", ex.toString());
                }
            }
        }
        sampler.counter(cache, agent, sourceId, dataSource, "app_success", success, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "app_other", other, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "app_timeout", timeout, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "app_internal_error", internal_error, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "app_bad_request", bad_request, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "app_forbidden", forbidden, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "app_too_large", too_large, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "app_not_implemented", not_implemented, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "app_not_found", not_found, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "app_unavailable", unavailable, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "app_unauthorized", unauthorized, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "app_requests", requests, now, reset);
    }

    /**
     * CPU times go to rateCounter. Each utilization is written only when its maximum is positive.
     */
    private static void readAppResourceCounters(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache, int sourceId, String dataSource, CounterSampler sampler, boolean reset) {
        /*
         * defines resource usage counters extending on the opaque_flow_data: * resourse usage
         * uint32 usrTime;     -- user CPU time (ms)
         * uint32 sysTime;     -- system CPU time (ms)
         * uint64 memUsed;     -- total memory used (bytes)
         * uint64 memMax;      -- maximum memory used (bytes)
         * uint32 fdOpen;      -- current open file descriptors
         * uint32 fdMax;       -- maximum open file descriptors
         * uint32 connOpen;    -- current open connections
         * uint32 connMax;     -- maximum open connections
         */
        int usrTime = buf.getInt();
        int sysTime = buf.getInt();
        long memUsed = buf.getLong();
        long memMax = buf.getLong();
        int fdOpen = buf.getInt();
        int fdMax = buf.getInt();
        int connOpen = buf.getInt();
        int connMax = buf.getInt();
        sampler.rateCounter(cache, agent, sourceId, dataSource, "app_usertime", usrTime, now, reset);
        sampler.rateCounter(cache, agent, sourceId, dataSource, "app_systemtime", sysTime, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "app_mem_used", memUsed, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "app_mem_max", memMax, now, reset);
        // memUsed over memMax in float: 30 of 120 gives 25.0.
        if (memMax > 0) {
            sampler.gauge(cache, agent, sourceId, dataSource, "app_mem_utilization", (float) (100.0 * ((float) memUsed / (float) memMax)), now, reset);
        }
        sampler.gauge(cache, agent, sourceId, dataSource, "app_fd_open", fdOpen, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "app_fd_max", fdMax, now, reset);
        if (fdMax > 0) {
            sampler.gauge(cache, agent, sourceId, dataSource, "app_fd_utilization", (float) (100.0 * ((float) fdOpen / (float) fdMax)), now, reset);
        }
        sampler.gauge(cache, agent, sourceId, dataSource, "app_conn_open", connOpen, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "app_conn_max", connMax, now, reset);
        if (connMax > 0) {
            sampler.gauge(cache, agent, sourceId, dataSource, "app_conn_utilization", (float) (100.0 * ((float) connOpen / (float) connMax)), now, reset);
        }
    }

    /**
     * Active, idle and max are gauges; delayed and dropped requests are counters.
     */
    private static void readWorkerCounters(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache, int sourceId, String dataSource, CounterSampler sampler, boolean reset) {
        /*
         *   defines extendedWorkerCounters: application worker/thread pool usage counters extending on the opaque_flow_data:
         *    workers_active uint32; -- current active threads/processes
         *    workers_idle uint32; -- current idle threads/processes
         *    workers_max uint32; -- maximum thread/process limit
         *    req_delayed uint32; -- number of requests that had to queue (waiting for a worker)
         *    req_dropped uint32; -- number of requests that were dropped (worker queue full)
         */
        int activeWorkers = buf.getInt();
        int idleWorkers = buf.getInt();
        int maxWorkers = buf.getInt();
        int delayedReq = buf.getInt();
        int droppedReq = buf.getInt();
        sampler.gauge(cache, agent, sourceId, dataSource, "workers_active", activeWorkers, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "workers_idle", idleWorkers, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "workers_max", maxWorkers, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "req_delayed", delayedReq, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "req_dropped", droppedReq, now, reset);
        // active over max: 3 of 12 gives 25.0.
        if (maxWorkers > 0) {
            sampler.gauge(cache, agent, sourceId, dataSource, "workers_utilization", (float) (100.0 * ((float) activeWorkers / (float) maxWorkers)), now, reset);
        }
    }

    /**
     * Hit and miss rates divide by lookups, the sum of hits and misses.
     */
    private static void readOvsDpCounters(ByteBuffer buf, long now, AgentAddress agent, SnmpIfNameCache cache, int sourceId, String dataSource, CounterSampler sampler, boolean reset) {
        /*
         *   defines ovsDpCounters {
         *           hits unsigned int;
         *           misses unsigned int;
         *           lost unsigned int;
         *           mask_hits unsigned int;
         *           flows unsigned int;
         *           masks unsigned int;
         *  }
         */
        int hits = buf.getInt();
        int misses = buf.getInt();
        int lost = buf.getInt();
        int mask_hits = buf.getInt();
        int flows = buf.getInt();
        int masks = buf.getInt();
        // int sum, and it is the denominator of both rates.
        int lookups = hits + misses;
        sampler.counter(cache, agent, sourceId, dataSource, "ovs_dp_hits", hits, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "ovs_dp_misses", misses, now, reset);
        sampler.counter(cache, agent, sourceId, dataSource, "ovs_dp_lost", lost, now, reset);
        sampler.ratio(cache, agent, sourceId, dataSource, "ovs_dp_hitrate", hits, lookups, true, now, reset);
        sampler.ratio(cache, agent, sourceId, dataSource, "ovs_dp_missrate", misses, lookups, true, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "ovs_dp_flows", flows, now, reset);
        sampler.gauge(cache, agent, sourceId, dataSource, "ovs_dp_masks", masks, now, reset);
        // Mask hits and mask hits per packet are only reported when masks is positive; the
        // per-packet ratio passes false as the flag.
        if (masks > 0) {
            sampler.counter(cache, agent, sourceId, dataSource, "ovs_mask_hits", mask_hits, now, reset);
            sampler.ratio(cache, agent, sourceId, dataSource, "ovs_dp_maskhitsperpacket", mask_hits, lookups, false, now, reset);
        }
    }

/**
 * Decodes fixed-layout counter blocks from a ByteBuffer into CounterSampler calls. Each report
 * method reads a fixed number of bytes from the buffer's current position. It passes nameCache,
 * agent, sourceId, dataSource, timestamp and reset through unchanged to every sink call.
 */
    static final int LIMIT = 100000;


    /**
     * Reads 27 ints and 4 longs, 140 bytes, in fixed order, since the structure has no field
     * lengths. Hit and miss rates divide by get_hits plus get_misses.
     */
    private static void reportMemcache(ByteBuffer bb, long timestamp, final AgentAddress agent, final SnmpIfNameCache nameCache, final int sourceId, String dataSource, CounterSampler sink, boolean reset) {
        int cmd_set  = bb.getInt();
        int cmd_touch  = bb.getInt();
        int cmd_flush  = bb.getInt();
        int get_hits  = bb.getInt();
        int get_misses  = bb.getInt();
        int delete_hits  = bb.getInt();
        int delete_misses  = bb.getInt();
        int incr_hits  = bb.getInt();
        int incr_misses  = bb.getInt();
        int decr_hits  = bb.getInt();
        int decr_misses  = bb.getInt();
        int cas_hits  = bb.getInt();
        int cas_misses  = bb.getInt();
        int cas_badval  = bb.getInt();
        int auth_cmds  = bb.getInt();
        int auth_errors  = bb.getInt();
        int threads  = bb.getInt();
        int connection_yields  = bb.getInt();
        int listen_disabled  = bb.getInt();
        int curr_connections  = bb.getInt();
        int rejected_connections  = bb.getInt();
        int total_connections  = bb.getInt();
        int connection_structures  = bb.getInt();
        int evictions  = bb.getInt();
        int reclaimed  = bb.getInt();
        int curr_items  = bb.getInt();
        int total_items  = bb.getInt();
        long bytes_read  = bb.getLong();
        long bytes_written  = bb.getLong();
        long bytes  = bb.getLong();
        long limit_maxbytes  = bb.getLong();

        // int sum of the sixteen command and auth fields, reported as memcache_requests.
        int cmds = cmd_set + cmd_touch + cmd_flush + get_hits
                + get_misses + delete_hits + delete_misses + incr_hits
                + incr_misses + decr_hits + decr_misses + cas_hits
                + cas_misses + cas_badval + auth_cmds + auth_errors;

        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_cmdset",cmd_set,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_cmdtouch",cmd_touch,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_cmdflush",cmd_flush,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_gethits",get_hits,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_getmisses",get_misses,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_deletehits",delete_hits,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_deletemisses",delete_misses,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_incrhits",incr_hits,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_incrmisses",incr_misses,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_decrhits",decr_hits,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_decrmisses",decr_misses,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_cashits",cas_hits,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_casmisses",cas_misses,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_casbadval",cas_badval,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_authcmds",auth_cmds,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_autherrors",auth_errors,timestamp,reset);

        sink.gauge(nameCache, agent, sourceId, dataSource, "memcache_threads",threads,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_connectionyields",connection_yields,timestamp,reset);
        sink.gauge(nameCache, agent, sourceId, dataSource, "memcache_listendisabled",listen_disabled,timestamp,reset);
        sink.gauge(nameCache, agent, sourceId, dataSource, "memcache_currentconnections",curr_connections,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_rejectedconnections",rejected_connections,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_connections",total_connections,timestamp,reset);
        sink.gauge(nameCache, agent, sourceId, dataSource, "memcache_connectionstructures",connection_structures,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_evictions",evictions,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_reclaimed",reclaimed,timestamp,reset);
        sink.gauge(nameCache, agent, sourceId, dataSource, "memcache_currentitems",curr_items,timestamp,reset);
        sink.gauge(nameCache, agent, sourceId, dataSource, "memcache_totalitems",total_items,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "memcache_bytesread",bytes_read,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "memcache_byteswritted",bytes_written,timestamp,reset);
        sink.gauge(nameCache, agent, sourceId, dataSource, "memcache_bytes",bytes,timestamp,reset);
        sink.gauge(nameCache, agent, sourceId, dataSource, "memcache_maxbytes",limit_maxbytes,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, "memcache_requests",cmds,timestamp,reset);
        // Both rates use the same denominator, get_hits plus get_misses.
        sink.ratio(nameCache, agent, sourceId, dataSource, "memcache_hitrate",get_hits, get_hits + get_misses, true,timestamp,reset);
        sink.ratio(nameCache, agent, sourceId, dataSource, "memcache_missrate",get_misses, get_hits + get_misses, true,timestamp,reset);
    }

    /**
     * Reads eight ints and two longs, then names every metric with or without the vir_ prefix.
     */
    private static void reportNvml(ByteBuffer bb, long timestamp, final AgentAddress agent, final SnmpIfNameCache nameCache, final int sourceId, String dataSource, CounterSampler sink, boolean reset) {
        int device_count  = bb.getInt();
        int processes  = bb.getInt();
        int gpu_time  = bb.getInt();
        int mem_time  = bb.getInt();
        long mem_total  = bb.getLong();
        long mem_free  = bb.getLong();
        int ecc_errors  = bb.getInt();
        int power  = bb.getInt();
        int temperature  = bb.getInt();
        int fanspeed  = bb.getInt();
 
        // a "3." prefix selects the vir_ metric names
        boolean virtual = dataSource.startsWith("3.");
       
        // By this line all 48 bytes are consumed. A null dataSource has already thrown at startsWith,
        // leaving the buffer advanced with nothing emitted. Every name below makes the same prefix
        // choice, so a new metric needs both spellings.
        sink.gauge(nameCache, agent, sourceId, dataSource, virtual ? "vir_nvml_devicecount" : "nvml_devicecount",device_count,timestamp,reset);
        sink.gauge(nameCache, agent, sourceId, dataSource, virtual ? "vir_nvml_processes" : "nvml_processes",processes,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, virtual ? "vir_nvml_gputime" : "nvml_gputime",gpu_time,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, virtual ? "vir_nvml_memtime" : "nvml_memtime",mem_time,timestamp,reset);
        sink.gauge(nameCache, agent, sourceId, dataSource, virtual ? "vir_nvml_memtotal" : "nvml_memtotal",mem_total,timestamp,reset);
        sink.gauge(nameCache, agent, sourceId, dataSource, virtual ? "vir_nvml_memfree" : "nvml_memfree",mem_free,timestamp,reset);
        // Used memory and its utilization are written only for a positive total: total 8 and free
        // 2 give 6 and 75.0.
        if(mem_total > 0) {
            sink.gauge(nameCache, agent, sourceId, dataSource, virtual ? "vir_nvml_memused" : "nvml_memused",mem_total - mem_free,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, virtual ? "vir_nvml_memutilization" : "nvml_memutilization",(float)(100.0*((float)(mem_total - mem_free) / (float)(mem_total))),timestamp,reset);
        }
        sink.counter(nameCache, agent, sourceId, dataSource, virtual ? "vir_nvml_eccerrors" : "nvml_eccerrors",ecc_errors,timestamp,reset);
        sink.counter(nameCache, agent, sourceId, dataSource, virtual ? "vir_nvml_power" : "nvml_power",power,timestamp,reset);
        sink.gauge(nameCache, agent, sourceId, dataSource, virtual ? "vir_nvml_temperature" : "nvml_temperature",temperature,timestamp,reset);
        sink.gauge(nameCache, agent, sourceId, dataSource, virtual ? "vir_nvml_fanspeed" : "nvml_fanspeed",fanspeed,timestamp,reset);
    }

    /**
     * Fifty-seven 64-bit counters, 456 bytes, each passed to counter64 in the order read.
     */
    private static void reportA10(ByteBuffer bb, long timestamp, final AgentAddress agent, final SnmpIfNameCache nameCache, final int sourceId, String dataSource, CounterSampler sink, boolean reset) {
        long tcp_cpu_rcv  = bb.getLong();
        long tcp_cpu_est  = bb.getLong();
        long tcp_cpu_out_rst  = bb.getLong();
        long tcp_cpu_syn_rcv  = bb.getLong();
        long tcp_cpu_syn_cookie_snt  = bb.getLong();
        long tcp_cpu_syn_cookie_snt_failed = bb.getLong();
        long tcp_cpu_syn_cookie_failed  = bb.getLong();
        long tcp_cpu_syn_rate  = bb.getLong();
        long tcp_hw_drop  = bb.getLong();
        long tcp_hw_src_drop  = bb.getLong();
        long tcp_hw_src_conn_rate_drop  = bb.getLong();
        long tcp_hw_src_pkt_rate_drop = bb.getLong();
        long tcp_hw_src_conn_limit_drop = bb.getLong();
        long tcp_hw_src_blacklist_drop = bb.getLong();
        long tcp_hw_dst_conn_rate_drop = bb.getLong();
        long tcp_hw_dst_pkt_rate_drop = bb.getLong();
        long tcp_hw_dst_conn_limit_drop = bb.getLong();
        long tcp_hw_dst_blacklist_drop = bb.getLong();
        long tcp_hw_srcdst_conn_rate_drop = bb.getLong();
        long tcp_hw_srcdst_pkt_rate_drop = bb.getLong();
        long tcp_hw_srcdst_conn_limit_drop = bb.getLong();
        long tcp_reset_receive_from_client = bb.getLong();
        long tcp_reset_receive_from_server = bb.getLong();
        long udp_cpu_rcv  = bb.getLong();
        long udp_hw_drop  = bb.getLong();
        long udp_hw_src_drop  = bb.getLong();
        long udp_hw_src_conn_rate_drop  = bb.getLong();
        long udp_hw_src_pkt_rate_drop = bb.getLong();
        long udp_hw_src_conn_limit_drop = bb.getLong();
        long udp_hw_src_blacklist_drop = bb.getLong();
        long udp_hw_dst_conn_rate_drop = bb.getLong();
        long udp_hw_dst_pkt_rate_drop = bb.getLong();
        long udp_hw_dst_conn_limit_drop = bb.getLong();
        long udp_hw_dst_blacklist_drop = bb.getLong();
        long udp_hw_srcdst_conn_rate_drop = bb.getLong();
        long udp_hw_srcdst_pkt_rate_drop = bb.getLong();
        long udp_hw_srcdst_conn_limit_drop = bb.getLong();
        long pp_receive_stateless = bb.getLong();
        long no_route_ip = bb.getLong();
        long proto_not_available = bb.getLong();
        long other_src_drop = bb.getLong();
        long tcp_syn_cookie_pass = bb.getLong();
        long dst_entry_learned_hw = bb.getLong();
        long src_entry_learned_hw = bb.getLong();
        long src_entry_hit_hw = bb.getLong();
        long dst_entry_hit_hw = bb.getLong();
        long pp_icmp_drop = bb.getLong();
        long pp_icmp_src_drop = bb.getLong();
        long pp_icmp_packet_too_big = bb.getLong();
        long pp_dns_packet_malformed = bb.getLong();
        long pp_dns_query_any_drop = bb.getLong();
        long sync_src_sent = bb.getLong();
        long sync_srcdst_sent = bb.getLong();
        long sync_dst_sent = bb.getLong();
        long sync_src_receive = bb.getLong();
        long sync_srcdst_receive = bb.getLong();
        long sync_dst_rcp = bb.getLong();

        // Metric names follow the read order one to one, with the a10_ prefix.
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_rcv",tcp_cpu_rcv,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_est",tcp_cpu_est,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_out_rst",tcp_cpu_out_rst,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_syn_rcv",tcp_cpu_syn_rcv,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_syn_cookie_snt",tcp_cpu_syn_cookie_snt,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_syn_cookie_snt_failed",tcp_cpu_syn_cookie_snt_failed,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_syn_cookie_failed",tcp_cpu_syn_cookie_failed,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_syn_rate",tcp_cpu_syn_rate,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_drop",tcp_hw_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_src_drop",tcp_hw_src_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_src_conn_rate_drop",tcp_hw_src_conn_rate_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_src_pkt_rate_drop",tcp_hw_src_pkt_rate_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_src_conn_limit_drop",tcp_hw_src_conn_limit_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_src_blacklist_drop",tcp_hw_src_blacklist_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_dst_conn_rate_drop",tcp_hw_dst_conn_rate_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_dst_pkt_rate_drop",tcp_hw_dst_pkt_rate_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_dst_conn_limit_drop",tcp_hw_dst_conn_limit_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_dst_blacklist_drop",tcp_hw_dst_blacklist_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_srcdst_conn_rate_drop",tcp_hw_srcdst_conn_rate_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_srcdst_pkt_rate_drop",tcp_hw_srcdst_pkt_rate_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_srcdst_conn_limit_drop",tcp_hw_srcdst_conn_limit_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_reset_client",tcp_reset_receive_from_client,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_reset_server",tcp_reset_receive_from_server,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_udp_rcv",udp_cpu_rcv,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_udp_drop",udp_hw_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_udp_src_drop",udp_hw_src_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_udp_src_conn_rate_drop",udp_hw_src_conn_rate_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_udp_src_pkt_rate_drop",udp_hw_src_pkt_rate_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_udp_src_conn_limit_drop",udp_hw_src_conn_limit_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_udp_src_blacklist_drop",udp_hw_src_blacklist_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_udp_dst_conn_rate_drop",udp_hw_dst_conn_rate_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_udp_dst_pkt_rate_drop",udp_hw_dst_pkt_rate_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_udp_dst_conn_limit_drop",udp_hw_dst_conn_limit_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_udp_dst_blacklist_drop",udp_hw_dst_blacklist_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_udp_srcdst_conn_rate_drop",udp_hw_srcdst_conn_rate_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_udp_srcdst_pkt_rate_drop",udp_hw_srcdst_pkt_rate_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_udp_srcdst_conn_limit_drop",udp_hw_srcdst_conn_limit_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_stateless_pkt",pp_receive_stateless,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_ip_out_noroute",no_route_ip,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_other_proto_drop",proto_not_available,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_other_src_drop",other_src_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_tcp_syn_cookie_pass",tcp_syn_cookie_pass,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_dst_entry_learned",dst_entry_learned_hw,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_src_entry_learned",src_entry_learned_hw,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_src_entry_hit",src_entry_hit_hw,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_dst_entry_hit",dst_entry_hit_hw,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_icmp_drop",pp_icmp_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_icmp_src_drop",pp_icmp_src_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_icmp_pkt_exceeded_drop",pp_icmp_packet_too_big,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_dns_malformed_pkt",pp_dns_packet_malformed,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_dns_query_any_drop",pp_dns_query_any_drop,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_sync_src_sent",sync_src_sent,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_sync_srcdst_sent",sync_srcdst_sent,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_sync_dst_sent",sync_dst_sent,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_sync_src_receive",sync_src_receive,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_sync_srcdst_receive",sync_srcdst_receive,timestamp,reset);
        sink.counter64(nameCache, agent, sourceId, dataSource, "a10_sync_dst_rcp",sync_dst_rcp,timestamp,reset);
    }

    /**
     * Thirty-six 32-bit words read in fixed order. Each entries and maximum pair is reported,
     * together with its utilization percentage, only when the maximum is positive; the neighbor
     * and route counts are always reported.
     */
    private static void reportBcm(ByteBuffer bb, long timestamp, final AgentAddress agent, final SnmpIfNameCache nameCache, final int sourceId, String dataSource, CounterSampler sink, boolean reset) {
        int host_entries = bb.getInt();
        int host_entries_max = bb.getInt();
        int ipv4_entries = bb.getInt();
        int ipv4_entries_max = bb.getInt();
        int ipv6_entries = bb.getInt();
        int ipv6_entries_max = bb.getInt();
        int ipv4_ipv6_entries = bb.getInt();
        int ipv4_ipv6_entries_max = bb.getInt();
        int long_ipv6_entries = bb.getInt();
        int long_ipv6_entries_max = bb.getInt();
        int total_routes = bb.getInt();
        int total_routes_max = bb.getInt();
        int ecmp_nexthops = bb.getInt();
        int ecmp_nexthops_max = bb.getInt();
        int mac_entries = bb.getInt();
        int mac_entries_max = bb.getInt();
        int ipv4_neighbors = bb.getInt();
        int ipv6_neighbors = bb.getInt();
        int ipv4_routes = bb.getInt();
        int ipv6_routes = bb.getInt();
        int acl_ingress_entries = bb.getInt();
        int acl_ingress_entries_max = bb.getInt();
        int acl_ingress_counters = bb.getInt();
        int acl_ingress_counters_max = bb.getInt();
        int acl_ingress_meters = bb.getInt();
        int acl_ingress_meters_max = bb.getInt();
        int acl_ingress_slices = bb.getInt();
        int acl_ingress_slices_max = bb.getInt();
        int acl_egress_entries = bb.getInt();
        int acl_egress_entries_max = bb.getInt();
        int acl_egress_counters = bb.getInt();
        int acl_egress_counters_max = bb.getInt();
        int acl_egress_meters = bb.getInt();
        int acl_egress_meters_max = bb.getInt();
        int acl_egress_slices = bb.getInt();
        int acl_egress_slices_max = bb.getInt();

        // 250 of 1000 entries give bcm_host_utilization 25.0.
        if(host_entries_max > 0) {
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_host_entries",host_entries,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_host_entries_max",host_entries_max,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_host_utilization",(float)(100.0*((float)host_entries / (float)host_entries_max)),timestamp,reset);
        }
        if(ipv4_entries_max > 0) {
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_ipv4_entries",ipv4_entries,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_ipv4_entries_max",ipv4_entries_max,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_ipv4_utilization",(float)(100.0*((float)ipv4_entries / (float)ipv4_entries_max)),timestamp,reset);
        }
        if(ipv6_entries_max > 0) {
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_ipv6_entries",ipv6_entries,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_ipv6_entries_max",ipv6_entries_max,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_ipv6_utilization",(float)(100.0*((float)ipv6_entries / (float)ipv6_entries_max)),timestamp,reset);
        }
        if(ipv4_ipv6_entries_max > 0) {
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_ipv4_ipv6_entries",ipv4_ipv6_entries,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_ipv4_ipv6_entries_max",ipv4_ipv6_entries_max,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_ipv4_ipv6_utilization",(float)(100.0*((float)ipv4_ipv6_entries / (float)ipv4_ipv6_entries_max)),timestamp,reset);
        }
        if(long_ipv6_entries_max > 0) {
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_long_ipv6_entries",long_ipv6_entries,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_long_ipv6_entries_max",long_ipv6_entries_max,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_long_ipv6_utilization",(float)(100.0*((float)long_ipv6_entries / (float)long_ipv6_entries_max)),timestamp,reset);
        }
        if(total_routes_max > 0) {
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_total_routes",total_routes,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_total_routes_max",total_routes_max,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_total_routes_utilization",(float)(100.0*((float)total_routes / (float)total_routes_max)),timestamp,reset);
        }
        if(ecmp_nexthops_max > 0) {
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_ecmp_nexthops",ecmp_nexthops,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_ecmp_nexthops_max",ecmp_nexthops_max,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_ecmp_nexthops_utilization",(float)(100.0*((float)ecmp_nexthops / (float)ecmp_nexthops_max)),timestamp,reset);
        }
        if(mac_entries_max > 0) {
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_mac_entries",mac_entries,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_mac_entries_max",mac_entries_max,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_mac_utilization",(float)(100.0*((float)mac_entries / (float)mac_entries_max)),timestamp,reset);
        }
        // These four have no maximum and are always reported.
        sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_ipv4_neighbors",ipv4_neighbors,timestamp,reset);
        sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_ipv6_neighbors",ipv6_neighbors,timestamp,reset);
        sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_ipv4_routes",ipv4_routes,timestamp,reset);
        sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_ipv6_routes",ipv6_routes,timestamp,reset);

        if(acl_ingress_entries_max > 0) {
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_ingress_entries",acl_ingress_entries,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_ingress_entries_max",acl_ingress_entries_max,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_ingress_utilization",(float)(100.0*((float)acl_ingress_entries / (float)acl_ingress_entries_max)),timestamp,reset);
        }
        if(acl_ingress_counters_max > 0) {
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_ingress_counters", acl_ingress_counters,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_ingress_counters_max", acl_ingress_counters_max,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_ingress_counters_utilization",(float)(100.0*((float) acl_ingress_counters / (float) acl_ingress_counters_max)),timestamp,reset);
        }
        if(acl_ingress_meters_max > 0) {
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_ingress_meters",acl_ingress_meters,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_ingress_meters_max",acl_ingress_meters_max,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_ingress_meters_utilization",(float)(100.0*((float)acl_ingress_meters / (float)acl_ingress_meters_max)),timestamp,reset);
        }
        if(acl_ingress_slices_max > 0) {
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_ingress_slices",acl_ingress_slices,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_ingress_slices_max",acl_ingress_slices_max,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_ingress_slices_utilization",(float)(100.0*((float)acl_ingress_slices / (float)acl_ingress_slices_max)),timestamp,reset);
        }

        if(acl_egress_entries_max > 0) {
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_egress_entries",acl_egress_entries,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_egress_entries_max",acl_egress_entries_max,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_egress_utilization",(float)(100.0*((float)acl_egress_entries / (float)acl_egress_entries_max)),timestamp,reset);
        }
        if(acl_egress_counters_max > 0) {
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_egress_counters", acl_egress_counters, timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_egress_counters_max", acl_egress_counters_max,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_egress_counters_utilization",(float)(100.0*((float) acl_egress_counters / (float) acl_egress_counters_max)),timestamp,reset);
        }
        if(acl_egress_meters_max > 0) {
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_egress_meters",acl_egress_meters,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_egress_meters_max",acl_egress_meters_max,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_egress_meters_utilization",(float)(100.0*((float)acl_egress_meters / (float)acl_egress_meters_max)),timestamp,reset);
        }
        if(acl_egress_slices_max > 0) {
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_egress_slices",acl_egress_slices,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_egress_slices_max",acl_egress_slices_max,timestamp,reset);
            sink.gauge(nameCache, agent, sourceId, dataSource, "bcm_acl_egress_slices_utilization",(float)(100.0*((float)acl_egress_slices / (float)acl_egress_slices_max)),timestamp,reset);
        }
    }
}
