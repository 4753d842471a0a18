/*
 * Keeps three static concurrent maps about hosts. learnHostMac fills hostsByMac from host adapter
 * counter records. learnHostIp, for completed ingress flows, records the source MAC's interface in
 * macLocations and uses HostCache.updateIpv4 or updateIpv6 to decide which host cache a source
 * address belongs to in hostsByIp. expire ages out stale hosts together with their addresses,
 * clears stale pending agents and drops stale locations. The query methods scan these maps and
 * return new HashSet copies. hostsByMac also serves as the lock that makes each check-and-update
 * of hostsByIp a single step.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.AgentId;
import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;
import com.pelnotec.rt.Records.MacAddress;
import com.pelnotec.rt.metrics.MetricValue;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Host location: MAC to host record (from the host_adapters counter record, 2001), host IP
 * addresses learned from ingress flows, and MAC to the switch interface where it enters the
 * network.
 */
public final class HostLocator {
    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");

    /**
     * Configured in seconds. The default 600 gives 600000 ms.
     */
    static final long staleAgeMillis = 1000L * Main.getIntProperty("stale.age", 600, LOG);

    /**
     * Cap on hostsByMac entries. Once it is reached, new MAC keys are dropped while existing ones
     * keep being updated.
     */
    static final int MAX_HOSTS = 100000;

    // map mac to host info
    static final Map<MacAddress,HostCache> hostsByMac = new ConcurrentHashMap<MacAddress,HostCache>(100, 0.75f, SFlowForwarder.WORKERS);

    public static HostCache hostRecordByMac(MacAddress mac) { return hostsByMac.get(mac); }

    // map ip to host info
    static final Map<AgentAddress,HostCache> hostsByIp = new ConcurrentHashMap<AgentAddress,HostCache>(100, 0.75f, SFlowForwarder.WORKERS);

    /**
     * IPv4 and IPv6 entries share one map keyed by the address object, so both of a host's
     * addresses can point to the same HostCache.
     */
    public static HostCache hostRecordByIp(IpV4Address ip) { return hostsByIp.get(ip); }

    public static HostCache hostRecordByIp6(Ipv6Address ip) { return hostsByIp.get(ip); }

    // map mac to the interface where it was seen
    static final Map<MacAddress,LocatedInterface> macLocations = new ConcurrentHashMap<MacAddress,LocatedInterface>(100, 0.75f, SFlowForwarder.WORKERS);

    /**
     * The last ingress location recorded by locate, or null; expire removes entries older than the
     * stale age.
     */
    public static LocatedInterface locationByMac(MacAddress mac) { return macLocations.get(mac); }

    /**
     * Any value other than "yes", in any case, disables host address learning.
     */
    static boolean hostIpEnabled = "yes".equalsIgnoreCase(Main.getSystemProperty("host.ip.enable", "yes"));

    /**
     * Configured in seconds. The default 10 gives 10000 ms.
     */
    static final long hostIpRefreshMillis = 1000L * Main.getIntProperty("host.ip.refresh", 10, LOG);

    private HostLocator() { }

    /**
     * One MAC of a host_adapters record: maps each non-multicast, non-zero MAC to its HostCache and
     * updates it with this agent, data source, the adapter's ifIndex and the record's MAC count.
     */
    static void learnHostMac(MacAddress mac, AgentAddress agent, SnmpIfNameCache agentCache, String dataSource, CounterSampler sampler, int ifIndex, int macCount, long time) {
        // Multicast and all-zero MACs never create or update a host entry.
        if(!mac.isMulticast() && !mac.isZero()) {
            HostCache host = hostsByMac.get(mac);
            if(host == null) {
                // At the cap, unseen MACs are skipped.
                if(hostsByMac.size() >= MAX_HOSTS) return;
                host = new HostCache();
                hostsByMac.put(mac, host);
            }
            // Both new and existing entries are updated, so a known MAC keeps refreshing even when
            // the cap is reached.
            host.update(agent, agentCache, dataSource, sampler, ifIndex, macCount, time);
        }
    }

    public static void expire(long now) {
        // Iterators of a ConcurrentHashMap tolerate concurrent updates, so expiry can run while
        // samples keep arriving.
        Iterator<Map.Entry<MacAddress,HostCache>> it = hostsByMac.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<MacAddress,HostCache> entry = it.next();
            HostCache host = entry.getValue();
            // The comparison is strict, so an entry exactly staleAgeMillis old is kept.
            if((now - host.lastChange) > staleAgeMillis) {
                // Remove if not seen within the stale interval
                it.remove();
                // The level check avoids building the argument strings when FINE logging is off.
                if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE,"removed mac {0} to host {1}",new Object[] { entry.getKey().toString(), String.valueOf(host.agent)});
                // Address entries exist only when learning is enabled, so they are only looked for
                // then.
                if(hostIpEnabled) {
                    // also remove host ip entries if any
                    IpV4Address ipv4Address = host.ipv4Address;
                    if(ipv4Address != null) {
                        // Removal is by address alone, whatever cache entry that address currently
                        // maps to.
                        hostsByIp.remove(ipv4Address);
                        if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE,"removed host ip {0} with mac {1}",new Object[] { ipv4Address.toString(), entry.getKey().toString()});
                    }
                    Ipv6Address ipv6Address = host.ipv6Address;
                    if(ipv6Address != null) {
                        hostsByIp.remove(ipv6Address);
                        if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE,"removed host ip {0} with mac {1}",new Object[] { ipv6Address.toString(), entry.getKey().toString()});
                    }
                }
            } else {
                // remove inactive ip address if too much time has passed
                if((host.pendingAgent != null) && ((now - host.pendingTime) > staleAgeMillis)) host.pendingAgent = null;
            }
        }
        // Example with the default 600000 ms: a location last seen at 1000 is removed at now
        // 601001 and kept at 601000.
        macLocations.values().removeIf(loc -> (now - loc.lastSeen()) > staleAgeMillis);
    }

    /**
     * Called when a flow record with an IP source ("ip") or IPv6 source ("ip6") is complete: an
     * ingress flow locates its source MAC on the input interface (an edge port when a topology
     * is installed), and a source MAC already known from host_adapters learns the IP address.
     */
    static void learnHostIp(FlowKeyStore fs, String type) {
        if(!hostIpEnabled) return;
        // The stored value must be a MacAddress, otherwise the cast throws.
        MacAddress macSource = (MacAddress)fs.get("macsource");
        if(macSource == null) return;
        Object direction = fs.get("direction");
        if(!"ingress".equals(direction)) return;
        // locate runs before the host lookup, so interface locations are recorded even for MACs
        // without a host_adapters record.
        locate(fs, macSource);
        HostCache host = hostsByMac.get(macSource);
        if(host == null) return;
        // The flow's own time is used, not the current clock, so adoption times follow sample
        // time.
        long now = fs.time;
        if("ip".equals(type)) {
            IpV4Address ipsrc = (IpV4Address)fs.get("ipsource");
            Integer ttl = (Integer)fs.get("ipttl");
            // The TTL is needed for the comparisons below; without it nothing is learned from this
            // flow.
            if(ipsrc == null || ttl == null) return;
            // A null result leaves hostsByIp untouched.
            IpV4Address assignedIp = host.updateIpv4(ipsrc, ttl, hostIpRefreshMillis, now);
            if(assignedIp != null) {
                // Locking hostsByMac makes the get, compare and put on hostsByIp one step across
                // threads. The concurrent map alone does not make a check-then-put atomic.
                synchronized(hostsByMac) {
                    if(assignedIp.equals(ipsrc)) {
                        // Update agent map
                        HostCache current = hostsByIp.get(ipsrc);
                        // insert if no current entry, a higher ttl, or a later adoption for the same ttl
                        if( (current == null)
                            || (current.ipv4Ttl < ttl)
                            || (current.ipv4Ttl == ttl
                                && current.ipv4AdoptedAt <= now)) {
                            // Example: a current entry with TTL 64 loses to a flow with TTL 128.
                            // With equal TTLs it is replaced when it was adopted at or before now.
                            // An entry with TTL 128 is kept against a flow with TTL 64.
                            hostsByIp.put(ipsrc, host);
                        }
                    } else {
                        // delete losing agent value
                        HostCache cacheEntry = hostsByIp.get(assignedIp);
                        // The entry stored under the address given up is checked, and removed only
                        // when that entry has the same agent and data source as this cache entry.
                        if((cacheEntry != null)
                           && (cacheEntry.agent.equals(host.agent))
                           && (cacheEntry.dataSource.equals(host.dataSource))) {
                            hostsByIp.remove(assignedIp);
                        }
                    }
                }
            }
        }
        else {
            // Any type other than "ip" takes this IPv6 branch, with the same adopt and remove
            // rules applied to the IPv6 fields.
            Ipv6Address ipsrc = (Ipv6Address)fs.get("ip6source");
            Integer ttl = (Integer)fs.get("ip6ttl");
            if(ipsrc == null || ttl == null) return;
            Ipv6Address assignedIp = host.updateIpv6(ipsrc, ttl, hostIpRefreshMillis, now);
            if(assignedIp != null) {
                synchronized(hostsByMac) {
                    if(assignedIp.equals(ipsrc)) {
                        // Update agent map
                        HostCache current = hostsByIp.get(ipsrc);
                        // insert if no current entry, a higher ttl, or a later adoption for the same ttl
                        if( (current == null)
                            || (current.ipv6Ttl < ttl)
                            || (current.ipv6Ttl == ttl
                                && current.ipv6AdoptedAt <= now)) {
                            hostsByIp.put(ipsrc, host);
                        }
                    } else {
                        // delete losing agent value
                        HostCache cacheEntry = hostsByIp.get(assignedIp);
                        if((cacheEntry != null)
                           && (cacheEntry.agent.equals(host.agent))
                           && (cacheEntry.dataSource.equals(host.dataSource))) {
                            hostsByIp.remove(assignedIp);
                        }
                    }
                }
            }
        }
    }

    private static void locate(FlowKeyStore fs, MacAddress mac) {
        Object ifIndex = fs.get("inputifindex");
        // The interface index must be a String, and only unicast MACs are located.
        if(!(ifIndex instanceof String) || !mac.isUnicast()) return;
        String idx = (String)ifIndex;
        // Only an index of digits is used, so "3" is accepted while a name-like index is ignored.
        if(!idx.chars().allMatch(Character::isDigit)) return;
        AgentAddress agent = fs.agent;
        Merger m = Merger.current();
        // with a topology, only edge (unlinked) ports locate hosts
        if(m != null && agent instanceof AgentId && m.interfaceLinked(agent, idx)) return;
        Object vlan = fs.get("vlan");
        Object ip = fs.get("ipsource");
        Object ip6 = fs.get("ip6source");
        AgentInfo info = SflowCounterDecoder.getAgent(agent);
        // Aggregation identifiers can be read only when the agent's info is an SnmpIfNameCache;
        // otherwise they stay null.
        SnmpIfNameCache table = info instanceof SnmpIfNameCache ? (SnmpIfNameCache)info : null;
        // put replaces any earlier location, so the latest ingress sighting of a MAC always wins.
        macLocations.put(mac, new LocatedInterface(agent, idx,
                ip instanceof IpV4Address ? (IpV4Address)ip : null,
                ip6 instanceof Ipv6Address ? (Ipv6Address)ip6 : null,
                vlan instanceof Integer ? (Integer)vlan : null,
                ifValue(table, idx, "agg_actorsystemid", fs.time),
                ifValue(table, idx, "agg_partneropersystemid", fs.time),
                ifValue(table, idx, "agg_attachedaggid", fs.time),
                fs.time));
    }

    private static String ifValue(SnmpIfNameCache table, String ifIndex, String name, long now) {
        // A missing table, metric or value gives null; otherwise the value's text form at the
        // given time.
        MetricValue v = table != null ? table.getFlow(ifIndex, name) : null;
        Object o = v != null ? v.getValue(now) : null;
        return o != null ? o.toString() : null;
    }

    public static Set<MacAddress> allMacs() {
        // A copy, so later changes to the map do not affect the returned set.
        return new HashSet<>(macLocations.keySet());
    }

    public static Set<MacAddress> macsForAgent(AgentId agent) {
        Set<MacAddress> macs = new HashSet<>();
        macLocations.forEach((mac, loc) -> { if(agent.equals(loc.agent())) macs.add(mac); });
        return macs;
    }

    public static Set<MacAddress> macsOnInterface(AgentId agent, String ifIndex) {
        Set<MacAddress> macs = new HashSet<>();
        macLocations.forEach((mac, loc) -> { if(agent.equals(loc.agent()) && ifIndex.equals(loc.ifIndex())) macs.add(mac); });
        return macs;
    }

    /** MACs of hosts reported by this agent (host_adapters), or whose VM agent it is. */
    public static Set<MacAddress> macsByAgent(AgentId agent) {
        Set<MacAddress> macs = new HashSet<>();
        // A host counts for an agent that reports it directly and also for one recorded as its
        // pending agent.
        hostsByMac.forEach((mac, host) -> { if(agent.equals(host.agent) || agent.equals(host.pendingAgent)) macs.add(mac); });
        return macs;
    }

    public static Set<MacAddress> macsByName(String name) {
        Set<MacAddress> macs = new HashSet<>();
        hostsByMac.forEach((mac, host) -> { if(name.equals(String.valueOf(host.hostName(0L)))) macs.add(mac); });
        return macs;
    }

    public static Set<MacAddress> macsByUuid(UUID uuid) {
        String id = uuid.toString();
        Set<MacAddress> macs = new HashSet<>();
        hostsByMac.forEach((mac, host) -> { if(id.equals(String.valueOf(host.uuid(0L)))) macs.add(mac); });
        return macs;
    }

    /** MACs whose host learned this address, and MACs located with it as source address. */
    public static Set<MacAddress> macsByIp(IpV4Address ip) {
        Set<MacAddress> macs = new HashSet<>();
        HostCache host = hostsByIp.get(ip);
        // Values of a ConcurrentHashMap are never null, so a missing address entry (host null)
        // matches no host here and only located MACs are added.
        hostsByMac.forEach((mac, h) -> { if(h == host) macs.add(mac); });
        macLocations.forEach((mac, loc) -> { if(ip.equals(loc.ipAddress())) macs.add(mac); });
        return macs;
    }

    public static Set<MacAddress> macsByIp6(Ipv6Address ip) {
        Set<MacAddress> macs = new HashSet<>();
        HostCache host = hostsByIp.get(ip);
        hostsByMac.forEach((mac, h) -> { if(h == host) macs.add(mac); });
        macLocations.forEach((mac, loc) -> { if(ip.equals(loc.ip6Address())) macs.add(mac); });
        return macs;
    }
}
