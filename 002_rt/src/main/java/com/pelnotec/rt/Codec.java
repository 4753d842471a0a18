/*
 * Holds the process-wide registries of sFlow agents (address to FieldTable) and of learned hosts
 * (MAC to HostCache and IP to HostCache), plus static helpers that read 4-byte-aligned fields from
 * a ByteBuffer and format numeric ids. dispatchPending walks the registered metrics and pushes
 * updates into each agent's datasets. removeStaleAgents and removeStaleMacs sweep the shared maps
 * by age. learnHostIp maintains the IP map from ingress flow fields. The query methods report
 * per-agent counters, dataset latencies and per-source values, and select agents by list or scope.
 * Per-agent work locks the agent's FieldTable, and learnHostIp locks cacheMap around its changes
 * to the IP map.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Dataset;
import com.pelnotec.rt.FlowValue;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Codec {
    private static final String[] duplexModes = new String[]{"unknown", "full-duplex", "half-duplex", "in", "out"};

    private static final String[] ARCH_NAMES = new String[]{"unknown", "other", "x86", "x86_64", "ia64", "sparc", "alpha", "powerpc", "m68k", "mips", "arm", "hppa", "s390"};

    // name followed by two 25-character ids, separated by '.'
    private static final Pattern UID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid1>[^\\.]{25})\\.(?<uid2>[^\\.]{25})$");

    private static final String[] vmStates = new String[]{"nostate", "running", "blocked", "paused", "shutdown", "shutoff", "crashed", "pmsuspended"};

    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");

    /**
     * True when the property is absent or equals "yes" in any letter case; any other value turns
     * it off.
     */
    static final boolean dsEntityToPort = "yes".equalsIgnoreCase(Main.getProperty("sflow.dsentitytoport", "yes"));

    // store the FieldTable for each agent
    static final Map<IpAddress,FieldTable> agents = new ConcurrentHashMap<IpAddress,FieldTable>(500, 0.75f, ConcurrencyConfig.LEVEL);

    /**
     * Returns null for an address that has no registered FieldTable.
     */
    public static FieldTable getAgent(IpAddress agent) { return agents.get(agent); }

    // map mac to host info
    static final Map<MacAddress,HostCache> cacheMap = new ConcurrentHashMap<MacAddress,HostCache>(100, 0.75f, ConcurrencyConfig.LEVEL);

    public static HostCache getMacHost(MacAddress mac) { return cacheMap.get(mac); }

    // map ip to host info
    static final Map<IpAddress,HostCache> agentEntries = new ConcurrentHashMap<IpAddress,HostCache>(100, 0.75f, ConcurrencyConfig.LEVEL);

    public static HostCache getHostIp(IpAddress ip) { return agentEntries.get(ip); }

    static final AtomicLong datagramCounter = new AtomicLong(0);
    static final AtomicLong byteCount = new AtomicLong(0);
    static final AtomicLong dropCounter = new AtomicLong(0);
    static final AtomicLong flowCounter = new AtomicLong(0);

    /**
     * The property is in seconds, so the default of 600 becomes 600,000 ms. removeStaleMacs uses
     * it both to expire MAC entries and to clear an entry's inactive IP.
     */
    public static final long staleAgeMillis = 1000L * Main.getIntProperty("stale.age", 600, LOG);

    // maximum sequence number delta
    static final int seqnoMaxDelta = Main.getIntProperty("seqno.maxdelta", 20, LOG);
    // maximum number of out-of-order sequence numbers
    static final int maxOutOfOrder = Main.getIntProperty("seqno.maxoutoforder", 2, LOG);

    static final char dot = '.';
    /**
     * These strings are case labels in selectAgents, so they must stay compile-time constants or
     * that switch will not compile.
     */
    static final String SCOPE_ALL = "ALL";
    static final String TOPOLOGY_NAME = "TOPOLOGY";
    static final String edgeType = "EDGE";
    static final String SCOPE_CORE = "CORE";
    static final String AGG_SUM = "SUM";
    static final String AGG_AVG = "AVG";
    static final Integer ONE = 1;
    static final String UNKNOWN_VALUE = "unknown";
    static final String INTERNAL = "internal";
    static final String DISCARD = "discard";
    static final String MULTIPLE = "multiple";
    static final String INGRESS = "ingress";
    static final String EGRESS = "egress";
    static final String BIDIRECTIONAL = "bidirectional";

    static final int MAX_ENTRIES2 = 100000;

    public static final String SFLOW_VERSION = "2.1";
    public static final String VERSION_PREFIX_2 = "2.";
    public static final String VERSION_PREFIX = "3.";

    public static final String KEY_HOST_PARENT = "host_parent";

    public static final String HOST_NAME = "host_name";

    public static final String KEY_MACHINE_TYPE    = "machine_type";

    public static final String KEY_OS_NAME         = "os_name";

    public static final String UUID_KEY            = "uuid";
    public static final String OS_RELEASE          = "os_release";

    public static final String KEY_VIR_HOST_NAME    = "vir_host_name";

    public static final String KEY_VIR_MACHINE_TYPE = "vir_machine_type";

    public static final String KEY_VIR_OS_NAME      = "vir_os_name";

    public static final String KEY_VIR_UUID         = "vir_uuid";

    public static final String KEY_VIR_OS_RELEASE   = "vir_os_release";

    static final int DEFAULT_SIZE = 512;

    /**
     * Parse scope specification string.
     *
     * @param spec scope specification in the form:
     *     TYPE : GROUP : name1 : name2 ...
     * @return scope specification representation, or null if invalid
     */
    public static AgentAlias parseScope(String spec) {
        // Words are compared exactly as split, with no trimming; "TOPOLOGY:rack:a:b:a" gives type
        // TOPOLOGY, group "rack" and pools {a,b}, with the duplicate collapsed by the set. A null
        // spec throws a NullPointerException here.
        String[] words = spec.split(":");
        // A spec needs at least a type, a group and one name; "EDGE:rack" yields null.
        if(words.length < 3) return null;
        String type = words[0];
        if(!(TOPOLOGY_NAME.equals(type) || edgeType.equals(type) || SCOPE_CORE.equals(type))) return null;
        String key = words[1];
        Set<String> pools = new HashSet<String>();
        for(int i = 2; i < words.length; i++) pools.add(words[i]);
        return new AgentAlias(type,key,pools);
    }

    /**
     * Derived from the monotonic nanosecond clock, so only differences between two nowMillis
     * values are meaningful; the value is not epoch time.
     */
    public static long nowMillis() { return System.nanoTime() / 1000000; }

    // offset from the monotonic clock to wall clock time
    static long clockSkew() { return System.currentTimeMillis() - nowMillis(); }

    /**
     * Converts a nowMillis timestamp to epoch milliseconds by adding the offset measured at the
     * moment of this call.
     */
    public static long toWallClock(long t) { return t + clockSkew(); }

    static String toBinaryBits(int value, int length) {
        // OR-ing in bit 16 makes the binary string exactly 17 characters for values 0 to 0xFFFF,
        // so leading zeros survive; value 5 with length 4 gives "10000000000000101" and then
        // "0101". Length must be between 0 and 16.
        return Integer.toBinaryString(0x10000 | value).substring(17 - length);
    }

    static long toUnsignedInt(int value) { return (value & 0xFFFFFFFFl); }
    static int toUnsignedShort(short value) { return value & 0xFFFF; }
    static int toUnsignedByte(byte value) { return value & 0xFF; }
    /**
     * Unsigned shift, so the top 8 bits come back as 0 to 255 even when the int is negative.
     */
    static int highByte(int value) { return value >>> 24; }
    static int lowBits24(int value) { return value & 0xFFFFFF; }
    static String formatIdPair(int majorId, int minorId) {
        // A zero major part prints just the minor part; both parts are printed as unsigned 32-bit
        // numbers, so major 2 and minor 7 give "2.7".
        return majorId == 0 ? Long.toString(toUnsignedInt(minorId))
            : Long.toString(toUnsignedInt(majorId)) + dot + Long.toString(toUnsignedInt(minorId));
    }
    /**
     * Splits the int into an 8-bit type and a 24-bit index: 0x02000007 gives "2.7", while
     * 0x00000011 gives "17".
     */
    static String formatId(int value) { return formatIdPair(highByte(value), lowBits24(value)); }

    static String joinDotted(String prefix, String suffix) { return prefix + dot + suffix; }

    /**
     * (4 - length) & 3 gives the distance to the next multiple of 4: length 5 gives -1 & 3 = 3,
     * and length 8 gives -4 & 3 = 0.
     */
    static int paddingBytes(int length) {
        // padding bytes needed for 4-byte alignment
        return (4 - length) & 0x3;
    }

    /**
     * Reads exactly length bytes, then moves past the alignment padding so the next read starts on
     * a 4-byte boundary; length 6 reads 6 bytes and skips 2. ByteBuffer.get throws
     * BufferUnderflowException when fewer than length bytes remain.
     */
    static byte[] readBytes(ByteBuffer ba, int length) {
        byte[] octets = new byte[length];
        ba.get(octets);
        // skip padding bytes (if any) for 4-byte alignment
        ba.position(ba.position() + ((4 - length) & 0x3));
        return octets;
    }

    /**
     * The MacAddress constructor consumes the address bytes; the two bytes skipped afterwards are
     * padding, so callers must not skip them again.
     */
    static MacAddress readMacAddress(ByteBuffer ba) {
        MacAddress macAddress = new MacAddress(ba);
        ba.position(ba.position() + 2);
        return macAddress;
    }

    static void dispatchPending() {
        // Collects the metrics that need per-agent work, so that the agent walk below runs only
        // once no matter how many metrics there are.
        Map<String,Metric> pending = new HashMap<String,Metric>();

        for(Map.Entry<String,Metric> entry : Metric.getMetrics().entrySet()) {
            String key = entry.getKey();
            Metric metric = entry.getValue();
            // Only active, unsuspended metrics are handled. EDGE metrics are flushed at once with
            // the current time and never touch agent data; every other kind is deferred to the
            // agent loop.
            if(metric.isActive() && !metric.isSuspended()) {
                if(Metric.MetricKind.EDGE == metric.getKind()) metric.flush(key, nowMillis());
                else pending.put(key, metric);
            }
        }
        // With nothing deferred, the walk over every agent's datasets is skipped entirely.
        if(pending.isEmpty()) return;

        // Iterating a ConcurrentHashMap key set is weakly consistent, so an agent can be removed
        // between this key and the get below; the null check covers that case.
        for(IpAddress address : agents.keySet()) {
            FieldTable table = agents.get(address);
            if(table == null) continue;
            // Holding the table's lock keeps its dataset maps stable while they are iterated and
            // updated; the query methods below take the same lock.
            synchronized(table) {
                // One timestamp per agent, so every metric updated for that agent in this pass
                // shares the same flush time.
                long flushTimeMillis = nowMillis();
                for(Map.Entry<String,Metric> entry : pending.entrySet()) {
                    // AGENT metrics use a single Dataset per metric, passed Metric.AGENT_KEY as
                    // its source. The other kinds iterate every source under the metric's name and
                    // update only the values that are Datasets.
                    if(Metric.MetricKind.AGENT == entry.getValue().getKind()) {
                        Dataset ds = table.agentDatasets.get(entry.getKey());
                        if(ds != null) ds.update(entry.getValue(), entry.getKey(), address, Metric.AGENT_KEY, flushTimeMillis);
                    } else {
                        Map<String,FlowValue> all = table.datasets.get(entry.getKey());
                        // A metric with no datasets on this agent is skipped; the remaining
                        // metrics for the agent are still processed.
                        if(all == null) continue;
                        for(Map.Entry<String,FlowValue> subentry : all.entrySet()) {
                            FlowValue flowValue = subentry.getValue();
                            if(flowValue instanceof Dataset) {
                                Dataset ds = (Dataset)flowValue;
                                ds.update(entry.getValue(), entry.getKey(), address, subentry.getKey(), flushTimeMillis);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Seconds from the property, so the default of 60 becomes 60,000 ms.
     */
    static final long staleSweepMillis = 1000L * Main.getIntProperty("stale.sweep", 60, LOG);

    /**
     * Iterator.remove is supported on a ConcurrentHashMap view during iteration. Whether an agent
     * is stale is decided entirely by FieldTable.isStale for the given time.
     */
    static void removeStaleAgents(long now) {
        Iterator<Map.Entry<IpAddress,FieldTable>> it = agents.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<IpAddress,FieldTable> entry = it.next();
            if(entry.getValue().isStale(now)) {
                it.remove();
                if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "removed agent {0}", entry.getKey().toString());
            }
        }
    }

    /**
     * Gates learnHostIp and the IP cleanup in removeStaleMacs; it is not final, so it can be
     * changed at run time.
     */
    static boolean hostIpEnabled = "yes".equalsIgnoreCase(Main.getProperty("host.ip.enable", "yes"));

    /**
     * Seconds to milliseconds, so the default of 10 becomes 10,000 ms; the value is handed to
     * HostCache.updateCounter and updateFlow.
     */
    static final long hostIpRefreshMillis = 1000L * Main.getIntProperty("host.ip.refresh", 10, LOG);

    public static final int DEFAULT_COUNT = 100;

    /**
     * The comparison is strict: with a stale age of 600,000, an entry last seen at 1,000,000 is
     * kept at now = 1,600,000 and removed at 1,600,001. Entries still within the age keep running,
     * but their inactive IP is dropped on its own timer.
     */
    static void removeStaleMacs(long now) {
        Iterator<Map.Entry<MacAddress,HostCache>> it = cacheMap.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<MacAddress,HostCache> entry = it.next();
            HostCache hce = entry.getValue();
            if((now - hce.lastSeen) > staleAgeMillis) {
                // Remove if not seen within the stale interval
                it.remove();
                if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE,"removed mac {0} to host {1}",new Object[] { entry.getKey().toString(), hce.host.toString()});
                // The IP keys recorded on the expired entry are removed from the IP map; this
                // happens only while host IP learning is enabled.
                if(hostIpEnabled) {
                    // also remove host ip entries if any
                    Ipv4Address ipv4Address = hce.ipv4;
                    if(ipv4Address != null) {
                        agentEntries.remove(ipv4Address);
                        if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE,"removed host ip {0} with mac {1}",new Object[] { ipv4Address.toString(), entry.getKey().toString()});
                    }
                    Ipv6Address ipv6Address = hce.ipv6;
                    if(ipv6Address != null) {
                        agentEntries.remove(ipv6Address);
                        if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE,"removed host ip {0} with mac {1}",new Object[] { ipv6Address.toString(), entry.getKey().toString()});
                    }
                }
            } else {
                // remove inactive ip address if too much time has passed
                if((hce.inactiveIp != null) && ((now - hce.inactiveTime) > staleAgeMillis)) hce.inactiveIp = null;
            }
        }
    }

    /**
     * Learns which IP sits behind a known MAC. It proceeds only when learning is on, the sample
     * has a source MAC already in cacheMap and the direction is "ingress". Type "ip" uses the IPv4
     * fields; any other type uses the IPv6 fields. The cached HostCache decides, from TTL, refresh
     * interval and sample index, which address it now holds; a non-null answer updates the IP map.
     */
    static void learnHostIp(FieldSink fs, String type) {
        if(!hostIpEnabled) return;
        // The field is cast directly, so a value of another type throws a ClassCastException
        // rather than being skipped.
        MacAddress macSource = (MacAddress)fs.get("macsource");
        if(macSource == null) return;
        HostCache port = cacheMap.get(macSource);
        if(port == null) return;
        Object direction = fs.get("direction");
        // Calling equals on the literal also handles a missing direction, which simply returns.
        if(!"ingress".equals(direction)) return;
        if("ip".equals(type)) {
            Ipv4Address ipsrc = (Ipv4Address)fs.get("ipsource");
            Integer ttl = (Integer)fs.get("ipttl");
            // A null result means the HostCache made no change that affects the IP map, so nothing
            // below runs.
            Ipv4Address assignedIp = port.updateCounter(ipsrc, ttl, hostIpRefreshMillis, fs.sampleIndex);
            if(assignedIp != null) {
                // Locking cacheMap makes the read, compare and write on agentEntries below a
                // single step among callers of this method.
                synchronized(cacheMap) {
                    // When the winning address is the sample's source, this host may claim it.
                    // Example: a current holder with TTL 64 and index 10 is replaced by TTL 64
                    // with index 12 or by TTL 65, and kept against TTL 63.
                    if(assignedIp.equals(ipsrc)) {
                        // Update agent map
                        HostCache oldPort = agentEntries.get(ipsrc);
                        // insert if no current entry, a higher ttl, or a higher index for the same ttl
                        if( (oldPort == null)
                            || (oldPort.ipv4Ttl < ttl)
                            || (oldPort.ipv4Ttl == ttl
                                && oldPort.ipv4Index < fs.sampleIndex)) {
                            agentEntries.put(ipsrc, port);
                        }
                    } else {
                        // delete losing agent value
                        HostCache cacheEntry = agentEntries.get(assignedIp);
                        // The entry stored under the address given up is checked, and removed only
                        // when that entry has the same host and port as this cache entry.
                        if((cacheEntry != null)
                           && (cacheEntry.host.equals(port.host))
                           && (cacheEntry.port.equals(port.port))) {
                            // The entry is removed only when it points at the same host and port;
                            // this keeps another host's claim on that address.
                            agentEntries.remove(assignedIp);
                        }
                    }
                }
            }
        }
        else {
            // Mirrors the IPv4 branch using the ip6 fields, updateFlow, and the ipv6Ttl and
            // ipv6Index values for the tie-break.
            Ipv6Address ipsrc = (Ipv6Address)fs.get("ip6source");
            Integer ttl = (Integer)fs.get("ip6ttl");
            Ipv6Address assignedIp = port.updateFlow(ipsrc, ttl, hostIpRefreshMillis, fs.sampleIndex);
            if(assignedIp != null) {
                synchronized(cacheMap) {
                    if(assignedIp.equals(ipsrc)) {
                        // Update agent map
                        HostCache oldPort = agentEntries.get(ipsrc);
                        // insert if no current entry, a higher ttl, or a higher index for the same ttl
                        if( (oldPort == null)
                            || (oldPort.ipv6Ttl < ttl)
                            || (oldPort.ipv6Ttl == ttl
                                && oldPort.ipv6Index < fs.sampleIndex)) {
                            agentEntries.put(ipsrc, port);
                        }
                    } else {
                        // delete losing agent value
                        HostCache cacheEntry = agentEntries.get(assignedIp);
                        // Same ownership check as the IPv4 branch: another host's mapping for the
                        // released address is left alone.
                        if((cacheEntry != null)
                           && (cacheEntry.host.equals(port.host))
                           && (cacheEntry.port.equals(port.port))) {
                            agentEntries.remove(assignedIp);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the timestamps in FieldSink.lastSeen into ages measured against nowMillis. An age is
     * clamped at 0, so a timestamp later than now reports 0 instead of a negative number.
     */
    public static Map<String,Long> getLastSeenAges() {
        Map<String,Long> result = new HashMap<String,Long>();
        long now = nowMillis();
        for(Map.Entry<String,Long> entry : FieldSink.lastSeen.entrySet()) {
            result.put(entry.getKey(), Math.max(now - entry.getValue(), 0));
        }
        return result;
    }

    /**
     * Unless correction is disabled, a tenant-index node with a host name wins. A missing index, a
     * missing node or a null name falls back to the agent's own FieldTable. The result is null for
     * an unknown agent.
     */
    public static String getAgentHostName(IpAddress agentAddress, String ds, boolean disableCorrection) {
        if(!disableCorrection) {
            TenantIndex tenantIndex = TenantIndex.getInstance();
            // check for alias
            if(tenantIndex != null) {
                NodeInfo node = tenantIndex.lookup(agentAddress, ds);
                if(node != null) {
                    if(node.getHostName() != null) return node.getHostName();
                }
            }
        }
        FieldTable table = agents.get(agentAddress);
        if(table == null) return null;
        return table.getHostName();
    }

    /**
     * Delegates with correction enabled, so tenant-index aliases take precedence.
     */
    public static String getAgentSourceName(IpAddress agentAddress, String ds) {
        return getAgentHostName(agentAddress, ds, false);
    }

    /**
     * Same precedence as getAgentHostName, but it reads the node's metric source and falls back to
     * the FieldTable's metric source for the given data source.
     */
    public static String getAgentMetricSource(IpAddress agentAddress, String ds, boolean disableCorrection) {
        if(!disableCorrection) {
            TenantIndex tenantIndex = TenantIndex.getInstance();
            // check for alias
            if(tenantIndex != null) {
                NodeInfo node = tenantIndex.lookup(agentAddress, ds);
                if(node != null) {
                    if(node.getMetricSource() != null) return node.getMetricSource();
                }
            }
        }
        FieldTable table = agents.get(agentAddress);
        if(table == null) return null;
        return table.getMetricSource(ds);
    }

    /**
     * Delegates with correction enabled; the result is null when neither the alias nor the agent
     * table supplies a value.
     */
    public static String getAgentSourceNameOrDefault(IpAddress agentAddress, String ds) {
        return getAgentMetricSource(agentAddress, ds, false);
    }

    /**
     * A null list means every registered agent; listed addresses with no table are skipped. The
     * result is keyed by the address string, with one flat map of totals per agent.
     */
    public static Map<String,Map<String,Object>> getAgentStats(Set<IpAddress> agentList) {
        Set<IpAddress> addresses = agentList != null ? agentList : agents.keySet();
        Map<String,Map<String,Object>> result = new HashMap<String,Map<String,Object>>();
        for(IpAddress address : addresses) {
            FieldTable table = agents.get(address);
            if(table == null) continue;
            Map<String,Object> stats = new HashMap<String,Object>();
            long sFlowDatagramsReceived = 0;
            int sFlowDatagramsLost = 0;
            int sFlowDatagramsDuplicates = 0;
            int sFlowDatagramsOutOfOrder = 0;
            int sFlowDatagramsReset = 0;
            // -1 marks "no sub-agent reported"; since toUnsignedInt is never negative, any
            // reporting sub-agent replaces it.
            long sysUpTime = -1;
            Set<IpAddress> ip = new HashSet<IpAddress>();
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
            long atime = -1;
            long btime = -1;
            // All totals are read under the table lock, so they come from one consistent snapshot
            // of the sub-agents.
            synchronized(table) {
                atime = table.getFirstSeen();
                btime = table.getLastSeen();
                for(DataFormat fs : table.subAgents.values()) {
                    sFlowDatagramsReceived += fs.datagrams;
                    sFlowDatagramsLost += fs.datagramsLost;
                    sFlowDatagramsDuplicates += fs.datagramsDuplicate;
                    sFlowDatagramsOutOfOrder += fs.datagramsOutOfOrder;
                    sFlowDatagramsReset += fs.datagramsReset;
                    // Uptime is treated as an unsigned 32-bit value, and the largest value across
                    // sub-agents is reported.
                    sysUpTime = Math.max(toUnsignedInt(fs.uptime), sysUpTime);
                    // The set removes duplicates when several sub-agents share a source address.
                    if(fs.sourceAddress != null) ip.add(IpAddress.of(fs.sourceAddress));
                    sFlowCounterDatasources += fs.counterSources.size();
                    for(CounterEntry cs : fs.counterSources.values()) {
                        sFlowCounterSamples += cs.samples;
                        sFlowCounterLostSamples += cs.lost;
                        sFlowCounterDuplicateSamples += cs.duplicates;
                        sFlowCounterOutOfOrderSamples += cs.outOfOrder;
                    }
                    sFlowFlowDatasources += fs.flowSources.size();
                    for(Annotation fds : fs.flowSources.values()) {
                        sFlowFlowSamples += fds.samples;
                        sFlowFlowLostSamples += fds.lost;
                        sFlowFlowDuplicateSamples += fds.duplicates;
                        sFlowFlowOutOfOrderSamples += fds.outOfOrder;
                        sFlowFlowDrops += fds.drops;
                    }
                    sFlowNotificationDatasources += fs.notificationSources.size();
                    for(Annotation fds : fs.notificationSources.values()) {
                        sFlowNotificationSamples += fds.samples;
                        sFlowNotificationLostSamples += fds.lost;
                        sFlowNotificationDuplicateSamples += fds.duplicates;
                        sFlowNotificationOutOfOrderSamples += fds.outOfOrder;
                        sFlowNotificationDrops += fds.drops;
                    }
                }
            }
            long nowTime = nowMillis();
            stats.put("uptime", sysUpTime);
            // Both are reported as ages, not timestamps: with now = 50,000 and first seen at
            // 20,000, "firstSeen" is 30,000 ms.
            stats.put("firstSeen", nowTime - atime);
            stats.put("lastSeen", nowTime - btime);
            stats.put("sFlowDatagramsReceived", sFlowDatagramsReceived);
            stats.put("sFlowDatagramsLost", sFlowDatagramsLost);
            stats.put("sFlowDatagramsDuplicates", sFlowDatagramsDuplicates);
            stats.put("sFlowDatagramsOutOfOrder", sFlowDatagramsOutOfOrder);
            stats.put("sFlowDatagramsReset", sFlowDatagramsReset);
            // The key is left out entirely when no sub-agent supplied a source address.
            if(!ip.isEmpty()) stats.put("sFlowDatagramSource", new ArrayList<IpAddress>(ip));
            stats.put("sFlowCounterDatasources", sFlowCounterDatasources);
            stats.put("sFlowCounterSamples", sFlowCounterSamples);
            stats.put("sFlowCounterLostSamples", sFlowCounterLostSamples);
            stats.put("sFlowCounterDuplicateSamples", sFlowCounterDuplicateSamples);
            stats.put("sFlowCounterOutOfOrderSamples", sFlowCounterOutOfOrderSamples);
            stats.put("sFlowFlowDatasources", sFlowFlowDatasources);
            stats.put("sFlowFlowSamples", sFlowFlowSamples);
            stats.put("sFlowFlowLostSamples", sFlowFlowLostSamples);
            stats.put("sFlowFlowDuplicateSamples", sFlowFlowDuplicateSamples);
            stats.put("sFlowFlowOutOfOrderSamples", sFlowFlowOutOfOrderSamples);
            stats.put("sFlowFlowDrops", sFlowFlowDrops);
            stats.put("sFlowNotificationDatasources", sFlowNotificationDatasources);
            stats.put("sFlowNotificationSamples", sFlowNotificationSamples);
            stats.put("sFlowNotificationLostSamples", sFlowNotificationLostSamples);
            stats.put("sFlowNotificationDuplicateSamples", sFlowNotificationDuplicateSamples);
            stats.put("sFlowNotificationOutOfOrderSamples", sFlowNotificationOutOfOrderSamples);
            stats.put("sFlowNotificationDrops", sFlowNotificationDrops);
            result.put(address.toString(), stats);
        }
        return result;
    }

    /**
     * For each dataset name, finds the most recent lastUpdate across all agents and sources, then
     * reports how long ago that was. Example: updates at 9,000 and 9,500 with now at 10,000 give
     * 500.
     */
    public static Map<String,Long> getAgentLatencies() {
        Map<String,Long> result = new HashMap<String,Long>();
        for(FieldTable table : agents.values()) {
            synchronized(table) {
                for(Map.Entry<String,Map<String,FlowValue>> ds : table.datasets.entrySet()) {
                    for(Map.Entry<String,FlowValue> source : ds.getValue().entrySet()) {
                        Long time = result.get(ds.getKey());
                        if(time != null) result.put(ds.getKey(), Math.max(source.getValue().lastUpdate, time));
                        else result.put(ds.getKey(), source.getValue().lastUpdate);
                    }
                }
            }
        }
        long now = nowMillis();
        // Replacing the value of an existing key is not a structural change to a HashMap, so doing
        // it while iterating the key set does not throw ConcurrentModificationException.
        for(String ds : result.keySet()) {
            Long time = result.get(ds);
            result.put(ds, now - time);
        }
        return result;
    }

    /**
     * An unparseable or unknown source gives an empty map. Keys are built as
     * "sourceKey.datasetName", for example "3.7.bytes" for source "3.7" and dataset "bytes".
     */
    public static Map<String,Object> getSourceMetrics(String source) {
        Map<String,Object> result = new HashMap<String,Object>();
        if(source == null) return result;
        IpAddress ip = IpAddress.of(source);
        if(ip == null) return result;
        FieldTable table = agents.get(ip);
        if(table == null) return result;
        synchronized(table) {
            long now = nowMillis();
            for(Map.Entry<String,Map<String,FlowValue>> ds : table.datasets.entrySet()) {
                for(Map.Entry<String,FlowValue> source2 : ds.getValue().entrySet()) {
                    FlowValue fv = source2.getValue();
                    // Each value is asked for its reading at the current time; a null reading is
                    // left out of the result.
                    Object m = fv.getValue(now);
                    if(m == null) continue;
                    result.put(source2.getKey() + dot + ds.getKey(), m);
                }
            }
        }
        return result;
    }

    /**
     * The tag is the scope's type when a scope is given, otherwise the raw agent list. The local
     * set hides the static registry, which is why the registry is reached as Codec.agents. A null
     * tag makes the string switch throw a NullPointerException.
     */
    private static Set<IpAddress> selectAgents(String agentlist, TenantIndex topo, AgentAlias scope) {
        Set<IpAddress> agents = new HashSet<IpAddress>();
        String tag = scope != null ? scope.getType() : agentlist;
        switch(tag) {
        case SCOPE_ALL:
            // parseScope accepts only TOPOLOGY, EDGE or CORE, so a scope it built never reaches
            // this case; only an agent list of exactly "ALL" does.
            agents.addAll(Codec.agents.keySet());
            break;
        case TOPOLOGY_NAME:
        case edgeType:
        case SCOPE_CORE:
            // Without a topology index these scopes select no agents.
            if(topo != null) {
                for(Map.Entry<IpAddress,FieldTable> entry : Codec.agents.entrySet()) {
                    if(topo.includes(entry.getKey(), entry.getValue())) {
                        if(scope != null) {
                            // check scope
                            Set<String> sources = topo.getSources(entry.getKey());
                            if(sources != null) {
                                for(String ds : sources) {
                                    String pool = topo.getGroup(ds, scope.getGroup());
                                    // One source whose group is in the scope's pools is enough to
                                    // include the agent, so the search stops at the first match.
                                    if(scope.contains(pool)) {
                                        agents.add(entry.getKey());
                                        break;
                                    }
                                }
                            } else {
                                // When the topology knows no sources for the agent, the group is
                                // looked up by the agent's host name instead.
                                String pool = topo.getGroup(entry.getValue().getHostName(), scope.getGroup());
                                if(scope.contains(pool)) agents.add(entry.getKey());
                            }
                        } else agents.add(entry.getKey());
                    }
                }
            }
            break;
        default:
            String[] addresses = tag.split("[,;]");
            for(String address : addresses) {
                IpAddress ip = IpAddress.of(address);
                if(ip != null) agents.add(ip);
            }
            break;
        }
        return agents;
    }
}
