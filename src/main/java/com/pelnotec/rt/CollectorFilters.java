/*
 * Forwards flows and counter samples to extra UDP collectors chosen by per-collector filters on
 * MAC address, IP prefix, interface index or interface name. setCollector keeps a registry of
 * collectors, each with its filter lists by type. Every change rebuilds a complete FilterSet from
 * all registered collectors and publishes it by replacing currentFilters. filterFlow and
 * filterSample read the published set once, collect the distinct collector ids whose filters
 * match, and hand the data to SampleSender for each one, counting what was sent. Two system
 * properties read at class load decide whether flows must pass a tenant edge-port check and
 * whether interface filters apply to flows.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.AgentId;
import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;
import com.pelnotec.rt.Records.MacAddress;
import com.pelnotec.rt.metrics.MetricValue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Flow and sample filtering to forward flows and samples to collectors.
 *
 */
public class CollectorFilters {
    // lookup key types
    static final String MAC_TYPE = "mac";
    /**
     * These strings are the only keys accepted in a collector's filter map; addFilters rejects any
     * other key with a ParseException.
     */
    static final String CIDR_TYPE = "cidr";
    static final String IFINDEX_TYPE = "ifindex";
    static final String IFNAME_TYPE = "ifname";
    // tenant settings
    static final boolean PORT_FLOWS = "yes".equalsIgnoreCase(Main.getSystemProperty("tenant.portflows", "no"));
    /**
     * Inverted: flows are tenant-checked unless the property is "yes", so the default "no" turns
     * the check on.
     */
    static final boolean CORE_FLOWS_FILTERED = ! "yes".equalsIgnoreCase(Main.getSystemProperty("tenant.coreflows", "no"));

    /**
     * Filter to lookup collector based on a flow attribute, for example IP
     * destination address.
     */
    static class FilterSet {
        /**
         * Each lookup structure is created on the first filter of its type, so null means no
         * collector uses that type and the lookups return null.
         */
        Map<MacAddress,String> macFilters;
        Ipv4PrefixTrie ipv4Trie;
        Ipv6PrefixTrie ipv6Trie;
        /**
         * The outer key is the agent, the inner key is the interface index (or name) text after
         * the underscore, and the value is a collector id.
         */
        Map<AgentAddress,Map<String,String>> ifIndexFilters;
        Map<AgentAddress,Map<String,String>> ifNameFilters;

        /**
         * Adds one collector's filters to this set; a key already present is overwritten by put or
         * insert, so when two collectors name the same key the one added later wins. Any bad value
         * throws and leaves the set partly built, which setCollector then discards.
         */
        void addFilters(String collector, Map<String,List<String>> filters) throws ParseException, UnknownHostException {
            for(String type : filters.keySet()) {
                // A map may hold a null key, which the switch on a String could not take.
                if(null == type) throw new ParseException("bad filter type "+type,0);

                switch(type) {
                    case MAC_TYPE:
                    {
                        for(String item : filters.get(type)) {
                            MacAddress key = new MacAddress(item);
                            if(macFilters == null) macFilters = new HashMap<MacAddress,String>();
                            macFilters.put(key, collector);
                        }
                    }
                    break;
                    case CIDR_TYPE:
                    {
                        for(String item : filters.get(type)) {
                            int bitsOffset = item.indexOf('/');
                            String addr = bitsOffset == -1 ? item : item.substring(0, bitsOffset);
                            String bits = bitsOffset == -1 ? null : item.substring(bitsOffset + 1);
                            AgentId key = AgentId.parse(addr);
                            if(key == null) throw new UnknownHostException(addr);
                            byte[] b = key.getAddress();
                            int prefixLength;
                            if(bits == null) {
                                // No length given means a single host: 32 bits for a 4-byte
                                // address, 128 for a 16-byte one.
                                prefixLength = b.length * 8;
                            } else {
                                prefixLength = Integer.parseInt(bits);
                                // Lengths from 0 to the address width are allowed, so "/0" matches
                                // every address; a non-numeric length also fails, inside parseInt.
                                if(prefixLength < 0 || prefixLength > b.length * 8) {
                                    throw new NumberFormatException(bits);
                                }
                            }
                            // The address byte length selects the trie; any width other than 4 or
                            // 16 is rejected as an unknown host.
                            switch(b.length) {
                                case 4:
                                    if(ipv4Trie == null) ipv4Trie = new Ipv4PrefixTrie();
                                    ipv4Trie.addPrefix((IpV4Address)key, prefixLength, collector);
                                break;
                                case 16:
                                    if(ipv6Trie == null) ipv6Trie = new Ipv6PrefixTrie();
                                    ipv6Trie.addPrefix((Ipv6Address)key, prefixLength, collector);
                                break;
                                default:
                                    throw new UnknownHostException(addr);
                            }
                        }
                    }
                    break;
                    case IFINDEX_TYPE:
                    {
                        for(String item : filters.get(type)) {
                            int ifIndexOffset = item.indexOf('_');
                            if(ifIndexOffset == -1) throw new ParseException("bad ifindex "+item,0);
                            String addr = item.substring(0,ifIndexOffset);
                            String ifIndex = item.substring(ifIndexOffset+1);
                            AgentId key = AgentId.parse(addr);
                            if(key == null) throw new UnknownHostException(addr);
                            if(ifIndexFilters == null) ifIndexFilters = new HashMap<AgentAddress,Map<String,String>>();
                            Map<String,String> ifMap = ifIndexFilters.get(key);
                            if(ifMap == null) {
                                ifMap = new HashMap<String,String>();
                                ifIndexFilters.put(key, ifMap);
                            }
                            ifMap.put(ifIndex, collector);
                        }
                    }
                    break;
                    case IFNAME_TYPE:
                    {
                        for(String item : filters.get(type)) {
                            int ifNameOffset = item.indexOf('_');
                            if(ifNameOffset == -1) throw new ParseException("bad ifname "+item,0);
                            String addr = item.substring(0,ifNameOffset);
                            String ifName = item.substring(ifNameOffset+1);
                            AgentId key = AgentId.parse(addr);
                            if(key == null) throw new UnknownHostException(addr);
                            if(ifNameFilters == null) ifNameFilters = new HashMap<AgentAddress,Map<String,String>>();
                            Map<String,String> ifMap = ifNameFilters.get(key);
                            if(ifMap == null) {
                                ifMap = new HashMap<String,String>();
                                ifNameFilters.put(key, ifMap);
                            }
                            ifMap.put(ifName, collector);
                        }
                    }
                    break;
                    default:
                        throw new ParseException("bad filter type "+type,0);
                }
            }
        }

        /**
         * These lookups return null both when nothing matches and when the structure was never
         * created.
         */
        String lookupMac(MacAddress addr) {
            return macFilters != null ? macFilters.get(addr) : null;
        }

        String lookupIpv4(IpV4Address addr) {
            return ipv4Trie != null ? ipv4Trie.lookup(addr) : null;
        }

        String lookupIpv6(Ipv6Address addr) {
            return ipv6Trie != null ? ipv6Trie.lookup(addr) : null;
        }
    }

    static class Collector {
        InetSocketAddress address;
        Map<String,List<String>> filters;
        /**
         * Counters are AtomicLong because the filter methods increment them without holding the
         * setCollector lock.
         */
        AtomicLong flowCount;
        AtomicLong sampleCount;
        Collector(InetSocketAddress address, Map<String,List<String>> filters) {
            this.address = address;
            this.filters = filters;
            flowCount = new AtomicLong(0l);
            sampleCount = new AtomicLong(0l);
        }
        /**
         * Two collectors match when the address is equal and every filter type has the same values
         * in the same order, so a reordered list counts as a change and triggers a rebuild.
         */
        boolean sameSettings(Collector c) {
            if(!address.equals(c.address)) return false;
            if(filters.size() != c.filters.size()) return false;
            for(String key : filters.keySet()) {
                List<String> values = c.filters.get(key);
                if(values == null) return false;
                List<String> filter = filters.get(key);
                if(values.size() != filter.size()) return false;
                for(int i = 0; i < filter.size(); i++) {
                    String filterValue = filter.get(i);
                    String value = values.get(i);
                    if(!filterValue.equals(value)) return false;
                }
            }
            return true;
        }
    }

    /**
     * Collectors by identifier.
     */
    static final Map<String,Collector> collectors = new ConcurrentHashMap<String,Collector>(10, 0.75f, 1);

    /**
     * Current filter settings.
     */
    static FilterSet currentFilters;

    /**
     * Add/Update (if exists) or delete (if ip and filters are null) specified collector.
     * Added/removed collector triggers Filters update. Calls run one at a time, so each rebuild
     * starts from the other collectors' latest settings.
     * @param id collector identifier
     * @param ip collector address
     * @param port collector UDP port
     * @param filters filter values by filter type
     * @return true if updated/deleted
     */
    public static synchronized boolean setCollector(String id, String ip, int port, Map<String,List<String>> filters) {
        // A null id is refused without touching the registry.
        if(id == null) return false;
        if(ip == null && filters == null) {
            // delete existing collector
            FilterSet filterSet = new FilterSet();
            try {
                // The rebuilt set holds every collector except the one being deleted; deleting an
                // unknown id still rebuilds and returns true.
                for(Entry<String,Collector> item : collectors.entrySet()) {
                    if(!id.equals(item.getKey())) {
                        filterSet.addFilters(item.getKey(), (item.getValue()).filters);
                    }
                }
                // Removing the collector and publishing the new set happen together, once the
                // rebuild has succeeded.
                collectors.remove(id);
                currentFilters = filterSet;
            } catch (Exception e) {
                // If another collector's filters fail to parse, the collector stays registered and
                // the old filter set stays published.
                return false;
            }
        } else {
            // A port of -1 selects the default port; InetSocketAddress resolves a host name here,
            // and an out-of-range port throws before the try, so it reaches the caller instead of
            // returning false.
            InetSocketAddress address = new InetSocketAddress(ip, port != -1 ? port : Main.DEFAULT_SFLOW_PORT);
            Collector newCollector = new Collector(address, filters);
            Collector collector = collectors.get(id);
            // ignore updates that make no change to the collector, avoids filter rebuild
            if(collector != null && collector.sameSettings(newCollector)) return true;
            try {
                FilterSet filterSet = new FilterSet();
                // The new filters are parsed first, so bad input fails before other collectors are
                // added and nothing in the registry or the published set changes.
                filterSet.addFilters(id, filters);
                for(Entry<String,Collector> item : collectors.entrySet()) {
                    if(!id.equals(item.getKey())) {
                        filterSet.addFilters(item.getKey(), (item.getValue()).filters);
                    }
                }
                if(collector != null) {
                    // Counters carry over on update so getSampleCounts keeps counting across a
                    // change of settings.
                    newCollector.flowCount.set(collector.flowCount.get());
                    newCollector.sampleCount.set(collector.sampleCount.get());
                }
                collectors.put(id, newCollector);
                // The set is published only after the registry holds the new collector, so every
                // id a reader finds in it has an entry in collectors.
                currentFilters = filterSet;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns collector details.
     * @param id collector identifier
     * @return collector IP address, port and filter definition
     */
    public static Map<String,Object> getCollector(String id) {
        Collector collector = collectors.get(id);
        if(collector == null) return null;
        Map<String,Object> map = new HashMap<String,Object>();
        InetAddress ip = collector.address.getAddress();
        // An unresolved address has no InetAddress, so the host name is reported instead.
        map.put("collectorAddress", ip != null ? AgentId.format(ip) : collector.address.getHostName());
        map.put("collectorPort", collector.address.getPort());
        map.put("filters", collector.filters);
        return map;
    }

    public static Map<String,Long> getSampleCounts() {
        Map<String,Long> map = new HashMap<String,Long>();
        for(Entry<String,Collector> item : collectors.entrySet()) {
            Collector collector = item.getValue();
            // One total per collector: flows sent plus samples sent.
            long count = collector.flowCount.get() + collector.sampleCount.get();
            map.put(item.getKey(), count);
        }
        return map;
    }

    /**
     * A tenant member port is an edge port: one no topology link ends on.
     */
    static boolean isMember(Merger topology, AgentAddress agent, Object ifIndex) {
        // A non-String index, including null, is never a member, so such a flow fails the source
        // check.
        return ifIndex instanceof String && !topology.interfaceLinked(agent, (String)ifIndex);
    }

    /**
     * Lookup the UDP collectors responsible for processing a flow
     * based on its addresses and interfaces, and forward the flow to them.
     * 
     * @param sink flow to be considered
     */
    static void filterFlow(FlowKeyStore sink) {
        // Only a flow from a tenant member source to a destination outside every tenant passes.
        // Without a topology (Merger) nothing is forwarded.
        if(CORE_FLOWS_FILTERED) {
            // check tenant membership of the flow
            Merger topology = Merger.current();
            // Three cases drop a flow: no topology, a source on a linked port, or a destination on
            // an edge port; for example, a flow between two edge ports is dropped.
            if(topology == null ||
               !isMember(topology, sink.agent, sink.source) ||
               isMember(topology, sink.agent, sink.destination)) {
                // drop non-member flows and flows between members
                return;
            }
        }
        // The reference is read once so all lookups below use one consistent set even if
        // setCollector publishes a new one meanwhile.
        FilterSet filterSet = currentFilters;
        if(filterSet == null) return;
        Set<String> collectorIds = new HashSet<String>();
        if(filterSet.macFilters != null) {
            MacAddress src = (MacAddress)sink.get("macsource");
            // The destination is only looked up when the flow carries a source address of this
            // kind.
            if(src != null) {
                String id = filterSet.lookupMac(src);
                if(id != null) collectorIds.add(id);
                MacAddress dst = (MacAddress)sink.get("macdestination");
                id = filterSet.lookupMac(dst);
                if(id != null) collectorIds.add(id);
            }
        }
        if(filterSet.ipv4Trie != null) {
            IpV4Address src = (IpV4Address)sink.get("ipsource");
            if(src != null) {
                String id = filterSet.lookupIpv4(src);
                if(id != null) collectorIds.add(id);
                IpV4Address dst = (IpV4Address)sink.get("ipdestination");
                id = filterSet.lookupIpv4(dst);
                if(id != null) collectorIds.add(id);
            }
        }
        if(filterSet.ipv6Trie != null) {
            Ipv6Address src = (Ipv6Address)sink.get("ip6source");
            if(src != null) {
                String id = filterSet.lookupIpv6(src);
                if(id != null) collectorIds.add(id);
                Ipv6Address dst = (Ipv6Address)sink.get("ip6destination");
                id = filterSet.lookupIpv6(dst);
                if(id != null) collectorIds.add(id);
            }
        }
        // Interface filters apply to flows only when PORT_FLOWS is set; MAC and prefix filters
        // apply regardless.
        if(PORT_FLOWS) {
            if(filterSet.ifIndexFilters != null) {
                Map<String,String> ifMap = filterSet.ifIndexFilters.get(sink.agent);
                if(ifMap != null) {
                    // Interface indexes are matched as strings, the same form addFilters stored
                    // after the underscore.
                    String ifIndex = (String)sink.get("inputifindex");
                    String id = ifIndex != null ? ifMap.get(ifIndex) : null;
                    if(id != null) collectorIds.add(id);
                    ifIndex = (String)sink.get("outputifindex");
                    id = ifIndex != null ? ifMap.get(ifIndex) : null;
                    if(id != null) collectorIds.add(id);
                }
            }
            if(filterSet.ifNameFilters != null) {
                Map<String,String> ifMap = filterSet.ifNameFilters.get(sink.agent);
                if(ifMap != null) {
                    String ifIndex = (String)sink.get("inputifindex");
                    if(ifIndex != null) {
                        // ifname filters match the name getAgentValueDefault gives for the index. A
                        // null name matches nothing.
                        ifIndex = SflowCounterDecoder.getAgentValueDefault(sink.agent, ifIndex);
                        String id = ifIndex != null ? ifMap.get(ifIndex) : null;
                        if(id != null) collectorIds.add(id);
                    }
                    ifIndex = (String)sink.get("outputifindex");
                    if(ifIndex != null) {
                        ifIndex = SflowCounterDecoder.getAgentValueDefault(sink.agent, ifIndex);
                        String id = ifIndex != null ? ifMap.get(ifIndex) : null;
                        if(id != null) collectorIds.add(id);
                    }
                }
            }
        }
        // The early return skips the send loop when no filter matched.
        if(collectorIds.isEmpty()) return;
        for(String id : collectorIds) {
            Collector collector = collectors.get(id);
            // A collector deleted after the set was read is skipped rather than sent to.
            if(collector == null) continue;
            SampleSender.sendFlow(collector.address, sink);
            collector.flowCount.incrementAndGet();
        }
    }

    /**
     * Lookup the UDP collectors responsible for processing a sample
     * based on the agent and interface of the sample, and forward the sample to them.
     * 
     * @param encodedSample sample to be considered
     */
    static void filterSample(ByteBuffer encodedSample, int sampleStart, AgentAddress agent, SnmpIfNameCache cache, int subAgentId, AgentState agentState, String dataSource, CounterSampler sampler, boolean expanded, long sampleTime) {
        // Samples match only interface filters, by the agent and the data source's index; MAC and
        // prefix filters never apply to samples.
        FilterSet filterSet = currentFilters;
        if(filterSet == null) return;
        Set<String> collectorIds = new HashSet<String>();
        if(filterSet.ifIndexFilters != null) {
            Map<String,String> ifMap = filterSet.ifIndexFilters.get(agent);
            if(ifMap != null) {
                // Matching uses the ifindex field from the field table. The subAgentId parameter is
                // only passed on to the sender.
                MetricValue ifIndexValue = cache.getFlow(dataSource, "ifindex");
                if(ifIndexValue != null) {
                    // A null index matches nothing, just as a missing ifindex entry does.
                    String index = (String)ifIndexValue.getValue(0l);
                    String id = index != null ? ifMap.get(index) : null;
                    if(id != null) collectorIds.add(id);
                }
            }
        }
        if(filterSet.ifNameFilters != null) {
            Map<String,String> ifMap = filterSet.ifNameFilters.get(agent);
            if(ifMap != null) {
                MetricValue ifIndexValue = cache.getFlow(dataSource, "ifindex");
                if(ifIndexValue != null) {
                    String index = (String)ifIndexValue.getValue(0l);
                    if(index != null) {
                        // The index is turned into a name the same way filterFlow does before the
                        // ifname map is consulted.
                        index = SflowCounterDecoder.getAgentValueDefault(agent, index);
                        String id = index != null ? ifMap.get(index) : null;
                        if(id != null) collectorIds.add(id);
                    }
                }
            }
        }
        if(collectorIds.isEmpty()) return;
        // Each distinct matched collector receives the encoded sample once, and its sample counter
        // rises by one per send.
        for(String id : collectorIds) {
            Collector collector = collectors.get(id);
            if(collector == null) continue;
            SampleSender.sendSample(collector.address, encodedSample, sampleStart, agent, subAgentId, agentState, dataSource, sampler, expanded, sampleTime);
            collector.sampleCount.incrementAndGet();
        }
    }
}
