/*
 * Keeps the process-wide BGP state in static maps and makes it available to the rest of the
 * runtime: configured peers, per-agent and global flow sources, an optional MAC table, and at most
 * one live Peer session per peer address. start() binds a Netty listener whose pipeline frames,
 * decodes and handles BGP messages. Sessions are created lazily by getOrCreateSession, only for
 * addresses registered with addPeer and using that address's config. Flow samples go through
 * updateFlowMetrics, which finds routes in an Established session, accumulates byte rates on them
 * and writes route attributes back into the FlowKeyStore. The route query and route-injection
 * methods check the volatile running flag first and return null, false or -1 when the listener is
 * not running or no session exists for the address.
 */
package com.pelnotec.rt.bgp;

import com.pelnotec.rt.JSScript;
import com.pelnotec.rt.FlowKeyStore;
import com.pelnotec.rt.Main;
import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.AgentId;
import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;
import com.pelnotec.rt.Records.MacAddress;
import com.pelnotec.rt.ScopeSpec;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * BGP support module. Listens for BGP connections on the configured port.
 */
public final class BgpServer {
    
    /**
     * Package logger. start() uses it for the listening message and for bind failures, and passes
     * it to Main.getIntProperty when reading settings.
     */
    private final static Logger LOG = Logger.getLogger("com.pelnotec.rt.bgp");
  
    /**
     * start() sets this to true right after issuing the bind, and the bind listener sets it back
     * to false on failure or cancellation. Volatile so that Netty threads and script callers see
     * the change without locking, since every route and summary method returns early while it is
     * false.
     */
    static volatile boolean running = false;
    
    public final static String BYTES_KEY = "bytes";
    public final static String SOURCE_KEY = "source";
    public final static String DESTINATION_KEY = "destination";

    /**
     * Local preference given to injected routes when the caller supplies none and the session
     * reports usesDefaultLocalPref().
     */
    public final static int DEFAULT_LOCAL_PREF = 100;
    
    /**
     * Only the shorter PeerConfig constructor uses these, so every peer registered through addPeer
     * gets this version and hold time.
     */
    static final short DEFAULT_VERSION = 4;
    static final int HOLD_TIME = 180;
    /**
     * Fallback returned by localRouterId when no qualifying IPv4 interface address is found or
     * interface enumeration fails.
     */
    static final IpV4Address DEFAULT_ROUTER_ID = new IpV4Address(
        new byte[]{0, 0, 63, 43});
    
    static final int TYPE_OPEN = 1;
    static final int TYPE_UPDATE = 2;
    static final int TYPE_NOTIFICATION = 3;

    /**
     * Address family values handed to Peer to select its IPv4 or IPv6 tables. Callers here choose
     * them from the parsed address length (16 bytes means IPv6) or from a match version of "6".
     */
    static final int AFI_IPV4 = 1;
    static final int AFI_IPV6 = 2;
    
    static final int PORT_ATTR = 132;
    static final int PORT_ATTR_ALT = 133;
    
    /**
     * Scans the host's interfaces for a usable IPv4 address to act as the router id. Multicast,
     * wildcard, loopback and link-local addresses are skipped.
     */
    public static IpV4Address localRouterId() {
        IpV4Address routerId = null;
        try {
            Enumeration<NetworkInterface> iter = NetworkInterface.getNetworkInterfaces();
            while(iter.hasMoreElements()) {
                NetworkInterface nif = iter.nextElement();
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                while(addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if(addr.isMulticastAddress() ||
                       addr.isAnyLocalAddress() ||
                       addr.isLoopbackAddress() ||
                       addr.isLinkLocalAddress()) {
                        continue;
                    }
                    byte[] bytes = addr.getAddress();
                    // Only 4-byte addresses qualify, because the router id is an IpV4Address.
                    if(bytes.length == 4) {
                        routerId = new IpV4Address(bytes);
                        // The break exits only the address loop, so the outer loop keeps going and
                        // a qualifying address on a later interface replaces an earlier pick. The
                        // result is the first qualifying address of the last interface that has
                        // one.
                        break;
                    }
                }
            }
        } catch(SocketException e) { }
        // A SocketException during enumeration leaves routerId null, so the default is returned in
        // that case too.
        return routerId != null 
            ? routerId 
            : DEFAULT_ROUTER_ID;
    }
    
    static String formatIpv4Prefix(Prefix prefix) {
        byte[] bytes = new byte[4];
        int len = Math.min(prefix.getAddress().length, 4);
        System.arraycopy(prefix.getAddress(), 0, bytes, 0, len);
        StringBuilder sb = new StringBuilder();
        sb.append(IpV4Address.format(bytes));
        sb.append('/');
        sb.append(prefix.getLength());
        return sb.toString();
    }
    
    /**
     * IPv6 counterpart of formatIpv4Prefix: pads or truncates the stored address to 16 bytes
     * before formatting, then appends '/' and the prefix length.
     */
    static String formatIpv6Prefix(Prefix prefix) {
        byte[] bytes = new byte[16];
        int len = Math.min(prefix.getAddress().length, 16);
        System.arraycopy(prefix.getAddress(), 0, bytes, 0, len);
        StringBuilder sb = new StringBuilder();
        sb.append(Ipv6Address.format(bytes));
        sb.append('/');
        sb.append(prefix.getLength());
        return sb.toString();
    }
    
    /**
     * Settings for one configured peer. getOrCreateSession copies them into a new Peer when the
     * session opens, so replacing a config does not change a session that is already in the
     * sessions map.
     */
    record PeerConfig(
            int asn, IpV4Address routerId, short version, int holdTime,
            boolean as4, boolean ipv6, boolean nexthop,
            boolean multipath, boolean flowspec, boolean flowspec6,
            JSScript.Callback script) {
        
        PeerConfig(int asn, IpV4Address routerId,
                boolean as4, boolean ipv6, boolean nexthop,
                boolean multipath, boolean flowspec, boolean flowspec6,
                JSScript.Callback script) {
            // Fills in DEFAULT_VERSION and HOLD_TIME. addPeer offers no way to override either
            // value.
            this(asn, routerId, DEFAULT_VERSION, HOLD_TIME, as4,
                 ipv6, nexthop, multipath, flowspec, flowspec6, script);
        }
              
        public int getAsn() {
            return asn;
        }

        public IpV4Address getRouterId() {
            return routerId;
        }

        public int getHoldTime() {
            return holdTime;
        }

        public boolean as4() {
            return as4;
        }

        public boolean ipv6() {
            return ipv6;
        }

        public boolean nexthop() {
            return nexthop;
        }

        public boolean multipath() {
            return multipath;
        }

        public boolean flowspec() {
            return flowspec;
        }

        public boolean flowspec6() {
            return flowspec6;
        }

        public JSScript.Callback getScript() {
            return script;
        }
    }
    
    /**
     * Keyed by remote peer address. Only addresses present here can get a session. A concurrent
     * map, because scripts add and remove peers while Netty threads read it.
     */
    private final static Map<InetAddress, PeerConfig> peers = new ConcurrentHashMap<InetAddress, PeerConfig>();

    public static void addPeer(
            InetAddress address, int asn, IpV4Address routerId,
            boolean as4, boolean ipv6, boolean nexthop,
            boolean multipath, boolean flowspec, boolean flowspec6,
            JSScript.Callback script) {
        // put replaces any earlier config for the same address. A session that is already open
        // keeps the settings it was built with until it is closed.
        peers.put(address, new PeerConfig(asn, routerId, 
            as4, ipv6, nexthop, 
            multipath, flowspec, flowspec6, script));
    }
        
    public static void removePeer(InetAddress address) {
        // Any script callback is completed before the session is closed, and the close happens
        // even when no config was registered for the address.
        PeerConfig config = peers.remove(address);
        if(config != null && config.script != null) config.script.complete();
        closeSession(address);
    }

    /**
     * BGP route source. Used to match flows to routing table entries.
     * 
     */
    record FlowSource(InetAddress router, InetAddress router6, 
            double intervalSeconds, String sourceTag, String scope, ScopeSpec rule) {
  
        /**
         * 
         * @return BGP peer address used for IPv4 flows
         */
        public InetAddress getRouter() {
            return router;
        }

        /**
         * 
         * @return BGP peer address used for IPv6 flows, may be null
         */
        public InetAddress getRouter6() {
            return router6;
        }
        
        /**
         * 
         * @return interval in seconds over which route byte rates are measured
         */
        public double getIntervalSeconds() {
            return intervalSeconds;
        }
        
        /**
         * 
         * @return flow key containing flow sample bytes
         */
        public String getSourceTag() {
            return sourceTag;
        }

        /**
         * 
         * @return scope used to match flows against the rule
         */
        public String getScope() {
            return scope;
        }

        /**
         * 
         * @return rule that flows must match
         */
        public ScopeSpec getRule() {
            return rule;
        }
        
    }
    
    /**
     * Per-agent flow sources, keyed by the reporting agent's address. updateFlowMetrics consults
     * them only when no global source is set.
     */
    private final static Map<AgentAddress, FlowSource> routeSources = new ConcurrentHashMap<AgentAddress, FlowSource>();

    public static void addRouteSource(AgentAddress agent, InetAddress router, InetAddress router6, double intervalSeconds, String sourceTag) {
        // Per-agent sources carry no scope or rule, so every flow from that agent is used without
        // rule matching.
        routeSources.put(agent, new FlowSource(router, router6, intervalSeconds, sourceTag, null, null));
    }
    
    public static void removeRouteSource(AgentAddress agent) {
        routeSources.remove(agent);
    }
    
    /**
     * When set, takes precedence over all per-agent sources in updateFlowMetrics, and restricts
     * that method to flows matching its scope and rule.
     */
    private static volatile FlowSource globalSource = null;
    /**
     * Consulted only for routes that have no best path but do have a paths map. It lets the flow's
     * MAC address choose among the paths.
     */
    private static volatile Map<AgentId, MacAddress> macTable;
    
    public static void setGlobalSource(String scope, ScopeSpec rule, InetAddress router, InetAddress router6, double intervalSeconds, String sourceTag) {
        globalSource = new FlowSource(router, router6, intervalSeconds, sourceTag, scope, rule);
    }
    
    public static void clearGlobalSource() {
        globalSource = null;
    }
    
    static FlowSource getGlobalSource() {
        return globalSource;
    }
    
    public static void setMacTable(Map<AgentId, MacAddress> mt) {
        // Stores the caller's map reference as given, so later changes to that map are seen by
        // lookups.
        macTable = mt;
    }
    
    public static void clearMacTable() {
        macTable = null;
    }
    
    public static Map<AgentId, MacAddress> getMacTable() {
        return macTable;
    }
    
    /**
     * Holds one live Peer per remote address. Entries are added by getOrCreateSession and removed
     * by closeSession, and the whole map is cleared when the listener stops.
     */
    private final static Map<InetAddress, Peer> sessions = new ConcurrentHashMap<InetAddress, Peer>();
    
    /**
     * Synchronized together with closeSession, so the check-then-create step cannot interleave
     * with another create or a close for the same address, which could leave two Peers for one
     * address. Returns null for an address without a config, so unknown peers get no session. The
     * router id comes from the config when it is set, otherwise from localRouterId.
     */
    static synchronized Peer getOrCreateSession(InetAddress peerAddress, InetSocketAddress localAddress) {
        Peer peer = sessions.get(peerAddress);
        if(peer != null) return peer;
        PeerConfig config = peers.get(peerAddress);
        if(config == null) return null;
        peer = new Peer(
            localAddress, config.version(), config.getAsn(), 
            config.getRouterId() != null 
                ? config.getRouterId()
                : localRouterId(), 
            config.getHoldTime(), config.as4(), config.ipv6(), config.nexthop(),
            config.multipath(), config.flowspec(), config.flowspec6(),
            config.getScript());
        sessions.put(peerAddress ,peer);
        return peer;
    }
    
    /**
     * Unsynchronized read of the concurrent map. Returns null when no session exists, and every
     * caller below treats that as "not available".
     */
    static Peer findSession(InetAddress peerAddress) {
        return sessions.get(peerAddress);
    }
        
    static synchronized void closeSession(InetAddress peerAddress) {
        // The session is removed from the map before it is shut down, so findSession stops
        // returning it first. Then shutdown and release run in that order.
        Peer peer = sessions.remove(peerAddress);
        if(peer != null) {
            peer.shutdown();
            peer.release();
        }
    }
    
    /**
     * Drops map entries only. The listener's stop() calls it after shutting down the event loops.
     */
    private static void clearSessions() {
        sessions.clear();
    }
    
    /**
     * Called for each flow sample. A protocol of "ip6" selects the IPv6 address fields and routes,
     * and any other value selects IPv4. A sample with no usable byte count, no matching source or
     * peer, or a session that is not Established is left untouched.
     */
    public static void updateFlowMetrics(FlowKeyStore fks, String protocol) {
        if(!running) return;

        // The global source wins over the per-agent lookup, and only the global source is checked
        // against a rule.
        FlowSource fs = getGlobalSource();
        if(fs == null) {
            fs = routeSources.get(fks.getAgent());
        } else {
            // make sure flow matches associated rule
            String scope = fs.getScope();
            ScopeSpec rule = fs.getRule();
            if(!fks.matchesRule(scope, rule)) return;
        }
        
        if(fs == null) return;
        
        Number bytes = null;
        // The flow key named by the source tag must hold a Number. A missing or non-numeric value
        // skips both the byte accounting and the attribute annotation.
        Object n = fks.get(fs.getSourceTag());
        if(n instanceof Number) {
            bytes = (Number)n;
        }
        if(bytes == null) {
            return;
        }
        
        boolean isIp6 = "ip6".equals(protocol);
        
        // IPv6 flows use router6 when it is set and otherwise fall back to the IPv4 peer address,
        // so one session can serve both families.
        InetAddress bgpPeer = isIp6 && fs.getRouter6() != null 
            ? fs.getRouter6()
            : fs.getRouter();
        if(bgpPeer == null) return;
        Peer peer = findSession(bgpPeer);
        if(peer == null) return;
        // 6: BGP FSM state Established
        if(Peer.ESTABLISHED != peer.getState()) return;

        // Looks up the route covering the flow's destination in the session's tables. It stays
        // null when the address field is missing or has the wrong type.
        Route destRoute = null;
        if(isIp6) {
            Object addr = fks.get("ip6destination");
            if(addr instanceof Ipv6Address) {
                destRoute = peer.routeFor((Ipv6Address)addr);
            }
        } else {
            Object addr = fks.get("ipdestination");
            if(addr instanceof IpV4Address) {
                destRoute = peer.routeFor((IpV4Address)addr);
            }
        }
        
        if(destRoute != null) {
            // An interval of zero or less disables byte accounting, but the flow is still
            // annotated with route attributes below.
            if(fs.getIntervalSeconds() > 0) {
                double value = bytes.doubleValue();
                // Halved samples count for half their bytes. For example, a 1500-byte sample adds
                // 750 to the route's ingress accumulator.
                if(fks.isHalved()) {
                    value *= 0.5;
                }
                destRoute.addIngress(value, fks.getTime(), fs.getIntervalSeconds(), fks.getSequence());
            }
            // Uses the best path when there is one. Otherwise, with several paths, a MAC table and
            // a destination MAC in the flow, findMacPath picks one. When attr stays null the bgp*
            // keys are not written, but the mask bits still are.
            PathAttributes attr = destRoute.bestPath;
            if(attr == null && destRoute.paths != null) {
                Map<AgentId, MacAddress> macTable = getMacTable();
                if(macTable != null) {        
                    Object addr = fks.get("macdestination");
                    if(addr instanceof MacAddress) {
                        attr = destRoute.findMacPath(macTable, (MacAddress)addr);
                    }
                }
            }
            if(attr != null) {
                fks.put("bgpnexthop", attr.getNextHop());
                fks.put("bgpdestinationaspath", (Object)attr.getAsPath());
                fks.put("bgpdestinationpeeras", (Object)attr.getPeerAs());
                fks.put("bgpdestinationas", (Object)attr.getOriginAs());
                fks.put("bgplocalpref", attr.getLocalPref());
                fks.put("bgpmed", attr.getMed());
                // Masking with 0xFFFFFFFFL reads the int ASN as unsigned, so a 4-byte ASN stored
                // as -1 prints as 4294967295 instead of a negative number.
                fks.put("bgpas", (Object)Long.toString(peer.localAsn & 0xFFFFFFFFL));
                fks.put("bgpcommunities", (Object)attr.getCommunities());
            }
            fks.put("ipdestinationmaskbits", Short.valueOf(destRoute.prefix.getLength()));
        }

        // The source side mirrors the destination logic, but adds bytes to egress and writes only
        // the source AS and source peer AS.
        Route sourceRoute = null;
        if(isIp6) {
            Object addr = fks.get("ip6source");
            if(addr instanceof Ipv6Address) {
                sourceRoute = peer.routeFor((Ipv6Address)addr);
            }
        } else {
            Object addr = fks.get("ipsource");
            if(addr instanceof IpV4Address) {
                sourceRoute = peer.routeFor((IpV4Address)addr);
            }
        }
        if(sourceRoute != null) {
            if(fs.getIntervalSeconds() > 0 ) {
                double value = bytes.doubleValue();
                if(fks.isHalved()) {
                    value *= 0.5;
                }
                sourceRoute.addEgress(value, fks.getTime(), fs.getIntervalSeconds(), fks.getSequence());
            }
            PathAttributes attr = sourceRoute.bestPath;
            if(attr == null && sourceRoute.paths != null) {
                Map<AgentId, MacAddress> macTable = getMacTable();
                if(macTable != null) {        
                    Object addr = fks.get("macsource");
                    if(addr instanceof MacAddress) {
                        attr = sourceRoute.findMacPath(macTable, (MacAddress)addr);
                    }
                }
            }
            if(attr != null) {
                fks.put("bgpsourceas", (Object)attr.getOriginAs());
                fks.put("bgpsourcepeeras", (Object)attr.getPeerAs());
            }
            fks.put("ipsourcemaskbits", Short.valueOf(sourceRoute.prefix.getLength()));
        }
    }
    
    /**
     * Describes the route that covers addr in an Established session: its prefix text, its egress
     * and ingress values evaluated at timestamp, the best-path attributes and a list of all paths.
     * The address length selects the family, and any length other than 4 or 16 leaves the route
     * null, so the result is null. An attribute key is added only when its value is non-null.
     */
    public static Map<String, Object> getRouteMetrics(InetAddress peerAddress, AgentAddress addr, long timestamp) {
        if(!running) return null;
        
        if(peerAddress == null || addr == null) return null;
        
        Peer peer = findSession(peerAddress);
        
        if(peer == null) return null;

        if(Peer.ESTABLISHED != peer.getState()) return null;

        Route route = null;
        boolean ipv6 = false;
        switch(addr.getAddress().length) {
            case 4:
                route = peer.routeFor((IpV4Address)addr);
                break;
            case 16:
                route = peer.routeFor((Ipv6Address)addr);
                ipv6 = true;
                break;
        }
        
        if(route == null) return null;

        Map<String, Object> metrics = new HashMap<String, Object>();
        metrics.put("prefix", ipv6 ? formatIpv6Prefix(route.prefix) : formatIpv4Prefix(route.prefix));
        
        metrics.put("valueEgress",route.egressValue(timestamp));
        metrics.put("valueIngress",route.ingressValue(timestamp));
        
        PathAttributes attr = route.bestPath;
        if(attr != null) {
            if(attr.getOrigin() != null) metrics.put("origin",attr.getOrigin());
            if(attr.getNextHop() != null) metrics.put("nexthop",attr.getNextHop().toString());
            if(attr.getNextHopLinkLocal() != null) metrics.put("nexthoplinklocal",attr.getNextHopLinkLocal().toString());
            if(attr.getLocalPref() != null) metrics.put("localpref",attr.getLocalPref());
            if(attr.getMed() != null) metrics.put("med",attr.getMed());
            if(attr.getAsPath() != null) metrics.put("aspath",attr.getAsPath());
            if(attr.getCommunities() != null) metrics.put("communities",attr.getCommunities());
        }
        
        if(route.paths != null) {
            List<Map<String, Object>> paths = new ArrayList<Map<String, Object>>();
            // Iterates while holding the route's monitor, so code that also locks the route cannot
            // change the paths mid-iteration.
            synchronized(route) {
                for(Map.Entry<?, PathAttributes> entry : route.paths.entrySet()) {
                    PathAttributes pattr = entry.getValue();
                    Map<String, Object> pathMetrics = new HashMap<String, Object>();
                    if(pattr.getOrigin() != null) pathMetrics.put("origin",pattr.getOrigin());
                    if(pattr.getNextHop() != null) pathMetrics.put("nexthop",pattr.getNextHop().toString());
                    if(pattr.getNextHopLinkLocal() != null) pathMetrics.put("nexthoplinklocal",pattr.getNextHopLinkLocal().toString());
                    if(pattr.getLocalPref() != null) pathMetrics.put("localpref",pattr.getLocalPref());
                    if(pattr.getMed() != null) pathMetrics.put("med",pattr.getMed());
                    if(pattr.getAsPath() != null) pathMetrics.put("aspath",pattr.getAsPath());
                    if(pattr.getCommunities() != null) pathMetrics.put("communities",pattr.getCommunities());
                    paths.add(pathMetrics);
                }
            }
            metrics.put("paths",paths);
        }
        
        return metrics;
    }
    
    public static boolean addRoute(InetAddress peerAddress, String prefixText, String nextHopText, String nextHopLinkLocalText, String asPathText, String origin, Long med, Long localPref, String communitiesText) {
        if(!running) return false;
        if(peerAddress == null || nextHopText == null || prefixText == null) return false;
        
        Peer peer = findSession(peerAddress);
        if(peer == null) return false; 

        int separatorPos = prefixText.indexOf('/');
        AgentId prefixAddr = AgentId.parse(separatorPos != -1
            ? prefixText.substring(0, separatorPos)
            : prefixText);                
        if(prefixAddr == null) return false;

        AgentId nextHop = AgentId.parse(nextHopText);
        if(nextHop == null) return false;
        AgentId nextHopLinkLocal = null;
        if(nextHopLinkLocalText != null) {
            // The link-local next hop is optional, but if text is given it must parse, otherwise
            // the whole add fails.
            nextHopLinkLocal = AgentId.parse(nextHopLinkLocalText);
            if(nextHopLinkLocal == null) return false;
        }
        
        byte[] addr = prefixAddr.getAddress();
        int afi = (addr.length == 16) ? AFI_IPV6 : AFI_IPV4;
        short maskBits = (short) ((addr.length == 16) ? 128 : 32);
        if(separatorPos != -1) {
            try {
                short maskBitsValue = Short.parseShort(prefixText.substring(separatorPos + 1));
                if(maskBitsValue < 0) {
                    maskBits = 0;
                } else if(maskBitsValue < maskBits) {
                    maskBits = maskBitsValue;
                }
            } catch(NumberFormatException e) { 
                return false;
            }
        }

        Prefix prefix = new Prefix(maskBits, addr);
        Long localPrefValue = localPref;
        // An explicit localPref always wins. The default is applied only when none was given and
        // the session asks for one.
        if(localPrefValue == null && peer.usesDefaultLocalPref()) {
            localPrefValue = Long.valueOf(DEFAULT_LOCAL_PREF);            
        }
        
        PathAttributes attr = new PathAttributes(origin, 
            nextHop, nextHopLinkLocal, localPrefValue, med, 
            asPathText == null && peer.prependsLocalAs() ? Long.toString(peer.localAsn & 0xFFFFFFFFL) : asPathText, 
            null, null,
            communitiesText);
        return peer.addRoute(prefix, attr, afi);
    }
    
    /**
     * Looks up the exact prefix through peer.getPath, using the same prefix parsing and mask
     * clamping as addRoute. Returns only the non-null attributes, or null when the input is
     * invalid or no path is stored.
     */
    public static Map<String, Object> getRoute(InetAddress peerAddress, String prefixText) {
        if(!running) return null;
        if(peerAddress == null || prefixText == null) return null;
        
        Peer peer = findSession(peerAddress);
        if(peer == null) return null; 

        int separatorPos = prefixText.indexOf('/');
        AgentId prefixAddr = AgentId.parse(separatorPos != -1
            ? prefixText.substring(0, separatorPos)
            : prefixText);                
        if(prefixAddr == null) return null;
        
        byte[] addr = prefixAddr.getAddress();
        int afi = (addr.length == 16) ? AFI_IPV6 : AFI_IPV4;
        short maskBits = (short) ((addr.length == 16) ? 128 : 32);
        if(separatorPos != -1) {
            try {
                short maskBitsValue = Short.parseShort(prefixText.substring(separatorPos + 1));
                if(maskBitsValue < 0) {
                    maskBits = 0;
                } else if(maskBitsValue < maskBits) {
                    maskBits = maskBitsValue;
                }
            } catch(NumberFormatException e) { 
                return null;
            }
        }

        Prefix prefix = new Prefix(maskBits, addr);

        PathAttributes attr = peer.getPath(prefix, afi);
        if(attr == null) return null;

        Map<String,Object> metrics = new HashMap<String,Object>();
        if(attr.getOrigin() != null) metrics.put("origin",attr.getOrigin());
        if(attr.getNextHop() != null) metrics.put("nexthop",attr.getNextHop().toString());
        if(attr.getNextHopLinkLocal() != null) metrics.put("nexthoplinklocal",attr.getNextHopLinkLocal().toString());
        if(attr.getLocalPref() != null) metrics.put("localpref",attr.getLocalPref());
        if(attr.getMed() != null) metrics.put("med",attr.getMed());
        if(attr.getAsPath() != null) metrics.put("aspath",attr.getAsPath());
        if(attr.getCommunities() != null) metrics.put("communities",attr.getCommunities());
        
        return metrics;
    }   
    
    /**
     * Lists IPv4 prefixes first, then IPv6. Arrays.copyOf pads or truncates each stored address to
     * 4 or 16 bytes before formatting.
     */
    public static List<String> listRoutes(InetAddress peerAddress) {
        if(!running) return null;
        if(peerAddress == null) return null;
        
        Peer peer = findSession(peerAddress);
        if(peer == null) return null; 

        List<String> prefixes = new ArrayList<String>();
        for(Prefix prefix : peer.ipv4Prefixes()) {
            prefixes.add(IpV4Address.format(Arrays.copyOf(prefix.getAddress(), 4)) + "/" + Integer.toString(prefix.getLength()));
        }
        for(Prefix prefix : peer.ipv6Prefixes()) {
            prefixes.add(Ipv6Address.format(Arrays.copyOf(prefix.getAddress(), 16)) + "/" + Integer.toString(prefix.getLength()));
        }
        return prefixes;
    }
    
    public static boolean removeRoute(InetAddress peerAddress, String prefixText) {
        if(!running) return false;

        if(peerAddress == null || prefixText == null) return false;
        
        Peer peer = findSession(peerAddress);
        if(peer == null) return false; 
            
        int separatorPos = prefixText.indexOf('/');
        AgentId prefixAddr = AgentId.parse(separatorPos != -1
            ? prefixText.substring(0, separatorPos)
            : prefixText);                
        if(prefixAddr == null) return false;
        
        byte[] addr = prefixAddr.getAddress();
        int afi = (addr.length == 16) ? AFI_IPV6 : AFI_IPV4;
        short maskBits = (short) ((addr.length == 16) ? 128 : 32);
        if(separatorPos != -1) {
            try {
                short maskBitsValue = Short.parseShort(prefixText.substring(separatorPos + 1));
                if(maskBitsValue < 0) {
                    maskBits = 0;
                } else if(maskBitsValue < maskBits) {
                    maskBits = maskBitsValue;
                }
            } catch(NumberFormatException e) { 
                return false;
            }
        }

        Prefix prefix = new Prefix(maskBits, addr);

        return peer.removeRoute(prefix, afi);
    }
    
    /**
     * Returns -1 both when the listener is stopped and when no session exists, so callers cannot
     * tell those two cases apart from a count.
     */
    public static int getRouteCount(InetAddress peerAddress) {
        if(!running) return -1;
        Peer peer = findSession(peerAddress);
        if(peer == null) return -1; 
        return peer.routeCount();
    }
    
    public static List<Map<String, Map<String, String>>> getLearnedFlows(InetAddress peerAddress) {
        if(!running) return null;
        Peer peer = findSession(peerAddress);
        return peer != null ? peer.learnedFlows() : null;
    }
    
    /**
     * Builds a flow-style route from a spec map. The family is IPv6 only when the "match" map has
     * version "6", and a missing match map means IPv4. The attributes are fixed: origin IGP, next
     * hops from the MatchSpec, no MED, plus the same default local preference and local-AS path
     * rules as addRoute.
     */
    public static boolean addRouteFromMap(InetAddress peerAddress, Map<String, Map<String,String>> spec) throws IOException {
        if(!running) return false;

        Peer peer = findSession(peerAddress);
        if(peer == null) return false;

        int afi = AFI_IPV4;
        Map<String,String> matchSpec = spec.get("match");
        if(matchSpec != null && "6".equals(matchSpec.get("version"))) {
            afi = AFI_IPV6;
        }
        
        MatchSpec ms = new MatchSpec(spec);
        PathAttributes attr = new PathAttributes(
            "IGP", 
            ms.nextHop, ms.nextHopLinkLocal,
            peer.usesDefaultLocalPref() ? Long.valueOf(DEFAULT_LOCAL_PREF) : null, 
            null, peer.prependsLocalAs() ? Long.toString(peer.localAsn & 0xFFFFFFFFL) : null, 
            null, null,
            ms.getCommunities());
        return peer.addRoute(ms, attr, afi);
    }
    
    /**
     * Selects the family in the same way as addRouteFromMap, so a spec must carry the same version
     * to remove what it added.
     */
    public static boolean removeRouteFromMap(InetAddress peerAddress, Map<String, Map<String,String>> spec) throws IOException {
        if(!running) return false;

        Peer peer = findSession(peerAddress);
        if(peer == null) return false;

        int afi = AFI_IPV4;
        Map<String,String> matchSpec = spec.get("match");
        if(matchSpec != null && "6".equals(matchSpec.get("version"))) {
            afi = AFI_IPV6;
        }
        
        MatchSpec ms = new MatchSpec(spec);

        return peer.removeFlow(ms, afi);
    }

    /**
     * Returns -1 when the listener is stopped or no session exists, and otherwise the session's
     * FSM state number.
     */
    public static int getPeerState(InetAddress peerAddress) {
        if(!running) return -1;
        Peer peer = findSession(peerAddress);
        if(peer == null) return -1;            
        return peer.getFsmState();
    }
    
    /**
     * Always includes start time, state name and any hostname or fqdn. Prefix counts and change
     * counters for the chosen family are added only when the session is Established, and the
     * top-prefix list only when topPrefixes is positive. "source" as direction (any letter case)
     * ranks by egress and omits path attributes, and any other value ranks by ingress.
     */
    public static Map<String, Object> getPeerSummary(
            InetAddress peerAddress, boolean ipv6, 
            int topPrefixes, double tolerance, 
            String direction, boolean children, 
            int maxAge, 
            boolean skipSameNextHop, long timestamp) {
        if(!running) return null;
        Peer peer = findSession(peerAddress);
        if(peer == null) return null;            
        
        boolean source = "source".equalsIgnoreCase(direction);

        Map<String, Object> summary = new HashMap<String, Object>();
        summary.put("startTime",peer.startTime);
        summary.put("state",Peer.stateName(peer.getState()));
        if(peer.hostname != null) summary.put("hostname",peer.hostname);
        if(peer.fqdn != null) summary.put("fqdn",peer.fqdn);
        
        if(Peer.ESTABLISHED != peer.getState()) {
            return summary;
        }
        
        summary.put("nPrefixes", ipv6 ? peer.countIpv6Prefixes() : peer.countIpv4Prefixes());
        summary.put("direction", source ? "source" : "destination");
        summary.put("learnedPrefixesAdded", ipv6 ? peer.addedIpv6() : peer.addedIpv4());
        summary.put("learnedPrefixesRemoved", ipv6 ? peer.removedIpv6() : peer.removedIpv4());
        summary.put("pushedPrefixesAdded", ipv6 ? peer.pushedAddedIpv6() : peer.pushedAddedIpv4());
        summary.put("pushedPrefixesRemoved", ipv6 ? peer.pushedRemovedIpv6() : peer.pushedRemovedIpv4());

        if(topPrefixes <= 0) {
            // quick response with no prefixes requested
            return summary;
        }

        // The tally supplies ordered contributions and the grand total that coverage is computed
        // from. Tolerance, maxAge and timestamp are passed through to Peer unchanged.
        Peer.Tally tally = ipv6 
            ? peer.topPrefixesIpv6(source, topPrefixes, 
                    tolerance, maxAge, timestamp)
            : peer.topPrefixesIpv4(source, topPrefixes, 
                    tolerance, maxAge, timestamp);
        List<Map<String, Object>> routes = new ArrayList<Map<String, Object>>();
        Set<Prefix> included = new HashSet<Prefix>();
        double included_total = 0.d;
        for(Peer.Contribution c : tally.contributions) {
            Route route = c.route;
            Prefix prefix = route.prefix;
            // In children mode a prefix that was already listed as a child of an earlier entry is
            // skipped, so it is neither listed nor counted twice.
            if(children && included.contains(prefix)) {
                continue;
            }
            double prc = c.value;
            included_total += prc;
            Map<String, Object> r = new HashMap<String, Object>();
            String pstr = ipv6 ? formatIpv6Prefix(prefix) : formatIpv4Prefix(prefix);
            r.put("prefix", pstr);
            PathAttributes pattr = route.bestPath;
            if(!source) {
                if(pattr != null) {
                    if(pattr.getOrigin() != null) r.put("origin",pattr.getOrigin());
                    if(pattr.getNextHop() != null) r.put("nexthop",pattr.getNextHop().toString());
                    if(pattr.getNextHopLinkLocal() != null) r.put("nexthoplinklocal",pattr.getNextHopLinkLocal().toString());
                    if(pattr.getLocalPref() != null) r.put("localpref",pattr.getLocalPref());
                    if(pattr.getMed() != null) r.put("med",pattr.getMed());
                    if(pattr.getAsPath() != null) r.put("aspath",pattr.getAsPath());
                    if(pattr.getCommunities() != null) r.put("communities",pattr.getCommunities());
                }
            }
            r.put("value",prc);
            if(children) {
                List<Route> childRoutes = ipv6 
                    ? peer.childrenIpv6(prefix)
                    : peer.childrenIpv4(prefix);
                // The parent and all of its children must fit within the limit, or listing stops.
                // For example, with topPrefixes 10, 6 routes already listed and 4 children, 6 + 4
                // + 1 = 11 exceeds 10, so the loop ends without adding this parent. The size
                // counts every child, including ones that are later skipped.
                if(routes.size() + childRoutes.size() + 1 > topPrefixes) {
                    break;
                }
                r.put("children", childRoutes.size());
                included.add(prefix);
                routes.add(r);
                int skip = 0;
                for(Route childRoute : childRoutes) {
                    if(included.contains(childRoute.prefix)) {
                        continue;
                    }

                    double childrc = source 
                        ? childRoute.egressValue(timestamp) 
                        : childRoute.ingressValue(timestamp);
                    // A child's value is added to the covered total before the same-next-hop
                    // check, so pruned children still count toward coverage.
                    included_total += childrc;
                    PathAttributes cpattr = childRoute.bestPath;
                    // With skipSameNextHop set, a child whose next hop equals its parent's is not
                    // listed, and the number pruned this way is reported on the parent entry.
                    if(skipSameNextHop
                            && pattr != null && pattr.getNextHop() != null 
                            && cpattr != null && cpattr.getNextHop() != null
                            && pattr.getNextHop().equals(cpattr.getNextHop())) {
                        skip++;
                        continue;
                    }
                    Map<String, Object> cr = new HashMap<String, Object>();
                    cr.put("prefix", ipv6 ? formatIpv6Prefix(childRoute.prefix) : formatIpv4Prefix(childRoute.prefix));
                    cr.put("parentprefix", pstr);
                    if(!source) {
                        if(cpattr != null) {
                            if(cpattr.getOrigin() != null) cr.put("origin",cpattr.getOrigin());
                            if(cpattr.getNextHop() != null) cr.put("nexthop",cpattr.getNextHop().toString());
                            if(cpattr.getNextHopLinkLocal() != null) cr.put("nexthoplinklocal",cpattr.getNextHopLinkLocal().toString());
                            if(cpattr.getLocalPref() != null) cr.put("localpref",cpattr.getLocalPref());
                            if(cpattr.getMed() != null) cr.put("med",cpattr.getMed());
                            if(cpattr.getAsPath() != null) cr.put("aspath",cpattr.getAsPath());
                            if(cpattr.getCommunities() != null) cr.put("communities",cpattr.getCommunities());
                        }
                    }
                    cr.put("value",childrc);
                    included.add(childRoute.prefix);
                    routes.add(cr);
                }
                if(skip > 0) {
                    r.put("childrenpruned", skip);
                }
            } else {
                routes.add(r);
            }
            // Stops once the list reaches the limit. Without children mode this caps the list at
            // exactly topPrefixes entries.
            if(routes.size() >= topPrefixes) {
                break;
            }
        }

        summary.put("topPrefixes", routes);
        summary.put("valueTopPrefixes", included_total);
        summary.put("valueTotal", tally.total);
        // Coverage is reported only for a positive total, which avoids division by zero, and is
        // capped at 100. For example, 150 covered out of 100 total reports 100.
        if(tally.total > 0) {
            summary.put("valuePercentCoverage", Math.min(100.0d, included_total/tally.total * 100.0d));
        }

        summary.put("as", peer.localAsn & 0xFFFFFFFFL);
        summary.put("id", peer.routerId.toString());

        return summary;
    }
    
    /**
     * Start the BGP listener.
     */
    public static void start() {
        // Defaults are port 1179 and 4 worker threads when the properties are absent.
        int port = Main.getIntProperty("bgp.port", 1179, LOG);
        int threads = Main.getIntProperty("bgp.threads", 4, LOG);
        
        if(LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "Listening, BGP port {0,number,#}", Integer.valueOf(port));
        }

        // Configure the server.
        EventLoopGroup boss = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
        // The single-thread boss group accepts connections, and the worker group runs the
        // per-connection pipelines.
        EventLoopGroup worker = new MultiThreadIoEventLoopGroup(threads, NioIoHandler.newFactory());

        ServerBootstrap b = new ServerBootstrap();
        b.group(boss, worker)
         .channel(NioServerSocketChannel.class)
         .childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel ch) {
                ChannelPipeline pipe = ch.pipeline();
                // Fires reader-idle and writer-idle events after 1 second without traffic in
                // either direction, with the all-idle timer disabled. The events go to the
                // handlers added after it.
                pipe.addLast("idle", new IdleStateHandler(1, 1, 0));
                // Netty computes each frame's size as offset + 2 + length value - 18. With a
                // 16-byte marker offset, the 2-byte length field is therefore taken as the total
                // message length including the marker and the field itself. Frames longer than
                // MAX_LENGTH are rejected by the decoder.
                pipe.addLast("framer", new LengthFieldBasedFrameDecoder(BgpMessage.MAX_LENGTH, BgpMessage.MARKER_LENGTH, 2, -18, 0));
                pipe.addLast("decoder", new MessageDecoder());
                pipe.addLast("encoder", new MessageEncoder());
                // Inbound bytes pass through idle, framer, decoder and then handler. Messages
                // written by the handler go out through the encoder.
                pipe.addLast("handler", new MessageHandler());
            }
        });

        String hostname = Main.getSystemProperty("bgp.hostname");
        // Binds to the named host when bgp.hostname is set, otherwise to all local addresses.
        ChannelFuture f = hostname != null 
            ? b.bind(hostname,port)
            : b.bind(port);
        // The bind completes asynchronously. A failure or cancellation reported here shuts the
        // listener down again.
        f.addListener(new ChannelFutureListener() {
            
            @Override
            public void operationComplete(ChannelFuture cf) {
                if(cf.cause() != null) {
                    if(LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, "BGP: {0}", cf.cause().getMessage());
                    }
                    stop();
                } else if(cf.isCancelled()) {
                    if(LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, "BGP: cancelled");
                    }
                    stop();
                }
            }
            
            // Clears running first, so the public methods stop touching sessions, then shuts down
            // both event loops and drops every session entry.
            private void stop() {
                running = false;
                worker.shutdownGracefully();
                boss.shutdownGracefully();
                clearSessions();
                if(LOG.isLoggable(Level.SEVERE)) {
                    LOG.log(Level.SEVERE, "BGP: stopped");
                }
            }
            
        });
        
        // Set without waiting for the bind to finish, so the methods accept calls while the bind
        // is pending. A failed bind later resets the flag through stop().
        running = true;
    }
}
