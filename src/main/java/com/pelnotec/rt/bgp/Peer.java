/*
 * Runs the session with one neighbour and keeps two kinds of routes: those learned from it and
 * those added locally for it. MessageHandler calls connected, receive, tick, fail and disconnected
 * on the channel's event loop, synchronized with addRoute, removeRoute and shutdown called from
 * elsewhere. Each of these ignores any channel other than the current one. Accepting the
 * neighbour's OPEN stores the agreed options here and in the MessageDecoder. Entering Established
 * sends every locally added route. Learned routes live in concurrent maps, with per-length counts
 * for longest-prefix lookup, and the query methods read them without the lock.
 */
package com.pelnotec.rt.bgp;

import com.pelnotec.rt.JSScript;
import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One BGP session with a configured neighbour (RFC 4271 section 8 finite state machine, passive
 * side): the connection comes in, both sides send OPEN, the OPEN received is checked (version 4,
 * the configured AS, hold time), KEEPALIVEs confirm, and in Established the routes the neighbour
 * announces are learned while the routes added locally (addRoute) are announced to it. The session
 * outlives its connection: routes added locally are kept and announced again when the neighbour
 * reconnects; learned routes are dropped when the connection goes.
 */
final class Peer {

    private final static Logger LOG = Logger.getLogger("com.pelnotec.rt.bgp");

    /**
     * Values 1-6 double as indexes into STATE_NAMES, and their order matters because tick compares
     * states with < and >=.
     */
    static final int IDLE = 1;
    static final int CONNECT = 2;
    static final int ACTIVE = 3;
    static final int OPEN_SENT = 4;
    static final int OPEN_CONFIRM = 5;
    static final int ESTABLISHED = 6;

    /**
     * Index 0 covers any value outside the range.
     */
    private static final String[] STATE_NAMES = {
        "unknown", "idle", "connect", "active", "opensent", "openconfirm", "established"
    };

    static final int SAFI_UNICAST = 1;
    static final int SAFI_FLOWSPEC = 133;

    final InetSocketAddress localAddress;
    final short version;
    final int localAsn;
    final IpV4Address routerId;
    /**
     * Hold time offered in this side's OPEN, in seconds; the session uses the smaller of this and
     * the neighbour's offer.
     */
    final int holdTime;
    /**
     * Local capability switches. Each agreed option below is one of these ANDed with what the
     * neighbour's OPEN offered.
     */
    final boolean as4, ipv6, nexthop, multipath, flowspec, flowspec6;
    final JSScript.Callback script;

    volatile long startTime = System.currentTimeMillis();
    volatile String hostname;
    volatile String fqdn;

    /**
     * Written under the lock and volatile, so getState and getFsmState can read it without
     * locking.
     */
    private volatile int state = IDLE;
    /**
     * The current connection, or null between connections. Callbacks for any other channel are
     * ignored, so a replaced or closed connection cannot change this session.
     */
    private Channel channel;
    private MessageDecoder decoder;

    // agreed in the OPEN exchange
    private int remoteAsn = -1;
    /**
     * Zero disables both timers in tick.
     */
    private int negotiatedHoldTime;
    private boolean fourByteAs;
    private boolean extendedNextHop;
    private boolean addPathSend4;
    /**
     * Times in milliseconds: lastReceived drives the hold timer and lastSent the keepalive timer.
     */
    private volatile long lastReceived;
    private volatile long lastSent;

    // learned from the neighbour
    private final Map<Prefix, Route> routes4 = new ConcurrentHashMap<Prefix, Route>();
    private final Map<Prefix, Route> routes6 = new ConcurrentHashMap<Prefix, Route>();
    private final Map<Prefix, Route> flows4 = new ConcurrentHashMap<Prefix, Route>();
    private final Map<Prefix, Route> flows6 = new ConcurrentHashMap<Prefix, Route>();
    // number of learned routes per prefix length, so a lookup tries only lengths in use
    private final int[] lengths4 = new int[33];
    /**
     * Indexed by prefix length (0-32 and 0-128); only the unicast tables are counted.
     */
    private final int[] lengths6 = new int[129];

    // added locally and announced to the neighbour
    private final Map<Prefix, PathAttributes> pushed4 = new ConcurrentHashMap<Prefix, PathAttributes>();
    /**
     * Kept across reconnects and sent again in established; only release clears them.
     */
    private final Map<Prefix, PathAttributes> pushed6 = new ConcurrentHashMap<Prefix, PathAttributes>();
    private final Map<Prefix, PathAttributes> pushedFlows4 = new ConcurrentHashMap<Prefix, PathAttributes>();
    private final Map<Prefix, PathAttributes> pushedFlows6 = new ConcurrentHashMap<Prefix, PathAttributes>();

    /**
     * Counts of learned unicast changes and of local route changes, read through the synchronized
     * getters below.
     */
    private long added4, removed4, added6, removed6;
    private long pushedAdded4, pushedRemoved4, pushedAdded6, pushedRemoved6;

    Peer(InetSocketAddress localAddress, short version, int asn, IpV4Address routerId, int holdTime,
            boolean as4, boolean ipv6, boolean nexthop, boolean multipath, boolean flowspec, boolean flowspec6,
            JSScript.Callback script) {
        this.localAddress = localAddress;
        this.version = version;
        this.localAsn = asn;
        this.routerId = routerId;
        this.holdTime = holdTime;
        this.as4 = as4;
        this.ipv6 = ipv6;
        this.nexthop = nexthop;
        this.multipath = multipath;
        this.flowspec = flowspec;
        this.flowspec6 = flowspec6;
        this.script = script;
    }

    static String stateName(int state) {
        return state >= 0 && state < STATE_NAMES.length ? STATE_NAMES[state] : STATE_NAMES[0];
    }

    /**
     * The state of the session as the Established checks see it: Idle while no connection is up.
     */
    int getState() {
        Channel ch = channel;
        // A session whose channel has gone inactive reports IDLE even before disconnected has run.
        return ch != null && ch.isActive() ? state : IDLE;
    }

    /**
     * The state the finite state machine last moved to.
     */
    int getFsmState() {
        return state;
    }

    /**
     * Internal (iBGP) sessions carry LOCAL_PREF (RFC 4271 section 5.1.5).
     */
    boolean usesDefaultLocalPref() {
        // Before any OPEN has been accepted, remoteAsn is -1 and the session is treated as
        // internal.
        return remoteAsn == -1 || remoteAsn == localAsn;
    }

    /**
     * External (eBGP) sessions need the local AS at the head of the AS_PATH of the routes announced
     * (RFC 4271 section 5.1.2).
     */
    boolean prependsLocalAs() {
        return remoteAsn != -1 && remoteAsn != localAsn;
    }

    // ---- connection and protocol (called on the channel's event loop) ----

    /**
     * A connection from the neighbour came in: a newer connection replaces an older one (the
     * neighbour has restarted), and the OPEN is sent.
     */
    synchronized void connected(Channel ch, MessageDecoder dec) {
        if(channel != null && channel != ch) {
            Channel old = channel;
            // The old channel is cleared before its Cease (subcode 7) is sent, so its later
            // disconnected call returns early. Its learned routes are therefore dropped here
            // instead.
            channel = null;
            old.writeAndFlush(new BgpMessage.Notification(BgpMessage.Notification.CEASE, 7, null))
                .addListener(ChannelFutureListener.CLOSE);
            dropLearned();
        }
        channel = ch;
        decoder = dec;
        // Everything agreed with the previous connection is reset: the remote AS is unknown again
        // (-1) and the hold time falls back to the local one. lastReceived restarts so the hold
        // timer counts from now.
        remoteAsn = -1;
        negotiatedHoldTime = holdTime;
        lastReceived = System.currentTimeMillis();
        // CONNECT lasts only while the OPEN is built; send works because channel was set above.
        state = CONNECT;
        send(new OpenMessage(version, localAsn, routerId, holdTime, as4, ipv6, nexthop,
                multipath, multipath, multipath && ipv6, false, flowspec, flowspec6));
        state = OPEN_SENT;
    }

    synchronized void disconnected(Channel ch) {
        // The close of a replaced connection is ignored.
        if(ch != channel) return;
        boolean wasEstablished = state == ESTABLISHED;
        channel = null;
        state = IDLE;
        dropLearned();
        if(LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "BGP: session closed {0}", ch.remoteAddress());
        }
        // The script hears about a close only for a session that was Established; earlier failures
        // pass silently.
        if(wasEstablished && script != null) script.dispatch(false, remote(ch), "closed");
    }

    private static String remote(Channel ch) {
        return ch.remoteAddress() instanceof InetSocketAddress isa
            ? isa.getAddress().getHostAddress()
            : String.valueOf(ch.remoteAddress());
    }

    private void send(BgpMessage msg) {
        Channel ch = channel;
        // Between connections the message is dropped, not queued.
        if(ch == null) return;
        // Every send resets the keepalive timer, so UPDATEs also postpone the next KEEPALIVE.
        lastSent = System.currentTimeMillis();
        ch.writeAndFlush(msg);
    }

    /**
     * Sends a NOTIFICATION and closes the connection.
     */
    synchronized void fail(Channel ch, int code, int subcode, byte[] data) {
        if(LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "BGP: error {0}/{1} to {2}", new Object[] {code, subcode, ch.remoteAddress()});
        }
        // The NOTIFICATION goes out even on a replaced channel, followed by the close. Only the
        // current channel changes state. channel stays set until channelInactive calls
        // disconnected, which drops the learned routes.
        ch.writeAndFlush(new BgpMessage.Notification(code, subcode, data)).addListener(ChannelFutureListener.CLOSE);
        if(ch != channel) return;
        if(state == ESTABLISHED && script != null) script.dispatch(false, remote(ch), "error " + code + "/" + subcode);
        state = IDLE;
    }

    synchronized void receive(Channel ch, BgpMessage msg) {
        if(ch != channel) return;
        // Any message from the current channel, of whatever type, resets the hold timer.
        lastReceived = System.currentTimeMillis();
        if(msg instanceof BgpMessage.Notification n) {
            if(LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, "BGP: {0} from {1}", new Object[] {n, ch.remoteAddress()});
            }
            if(script != null) script.dispatch(false, remote(ch), n.toString());
            // Only closes the channel; disconnected then resets the state and drops the learned
            // routes.
            ch.close();
        } else if(msg instanceof OpenMessage open) {
            // An OPEN is accepted only in OPEN_SENT, that is, once per connection and right after
            // this side's OPEN.
            if(state != OPEN_SENT) {
                fail(ch, BgpMessage.Notification.FSM_ERROR, 0, null);
            } else if(open.version != 4) {
                // Unsupported Version Number; the data is the two-byte version this side supports,
                // 4.
                fail(ch, BgpMessage.Notification.OPEN_ERROR, 1, new byte[] {0, 4});
            } else if(open.asNumber != localAsn) {
                // The neighbour must present localAsn; any other AS gets subcode 2, Bad Peer AS.
                fail(ch, BgpMessage.Notification.OPEN_ERROR, 2, null);
            } else if(open.routerId.toLong() == 0 || open.routerId.equals(routerId)) {
                // Bad BGP Identifier: a zero identifier or one equal to this router's.
                fail(ch, BgpMessage.Notification.OPEN_ERROR, 3, null);
            } else if(open.holdTime == 1 || open.holdTime == 2) {
                // Unacceptable Hold Time: 0 and values of 3 or more are allowed, while 1 and 2 are
                // refused.
                fail(ch, BgpMessage.Notification.OPEN_ERROR, 6, null);
            } else {
                opened(open);
            }
        } else if(msg instanceof BgpMessage.Keepalive) {
            // The first KEEPALIVE after the OPEN completes the handshake. In Established a
            // KEEPALIVE only refreshes lastReceived; in any other state it is an FSM error.
            if(state == OPEN_CONFIRM) {
                established(ch);
            } else if(state != ESTABLISHED) {
                fail(ch, BgpMessage.Notification.FSM_ERROR, 0, null);
            }
        } else if(msg instanceof UpdateMessage update) {
            // An UPDATE received before Established is an FSM error.
            if(state != ESTABLISHED) {
                fail(ch, BgpMessage.Notification.FSM_ERROR, 0, null);
            } else {
                learn(update);
            }
        }
    }

    private void opened(OpenMessage open) {
        remoteAsn = open.asNumber;
        // Example: a local 90 and a neighbour's 180 give 90. A neighbour offering 0 gives 0, which
        // turns the timers off.
        negotiatedHoldTime = Math.min(holdTime, open.holdTime);
        // Each option is used only when both sides offered it.
        fourByteAs = as4 && open.fourByteAs;
        extendedNextHop = nexthop && open.extendedNextHop;
        // This side sends ADD-PATH for IPv4 only if the neighbour can receive it. The decoder is
        // told separately whether the neighbour sends ADD-PATH.
        addPathSend4 = multipath && open.multipathRecv4;
        hostname = open.host;
        fqdn = open.host != null && open.domain != null ? open.host + "." + open.domain : open.host;
        // Set before the KEEPALIVE below and within this receive call, so every UPDATE decoded
        // afterwards uses the agreed options.
        decoder.fourByteAs = fourByteAs;
        decoder.extendedNextHop = extendedNextHop;
        decoder.addPathIpv4 = multipath && open.multipathSend4;
        decoder.addPathIpv6 = multipath && ipv6 && open.multipathSend6;
        send(new BgpMessage.Keepalive());
        state = OPEN_CONFIRM;
    }

    private void established(Channel ch) {
        state = ESTABLISHED;
        // Restarted so that startTime measures the time since the session last became Established.
        startTime = System.currentTimeMillis();
        if(LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "BGP: session established {0} <-> {1}", new Object[] {localAddress, ch.remoteAddress()});
        }
        // Every local route is sent, one UPDATE each, since the neighbour holds none of them after
        // a new connection.
        for(Map.Entry<Prefix, PathAttributes> e : pushed4.entrySet()) announce(e.getKey(), e.getValue(), BgpServer.AFI_IPV4, SAFI_UNICAST);
        for(Map.Entry<Prefix, PathAttributes> e : pushed6.entrySet()) announce(e.getKey(), e.getValue(), BgpServer.AFI_IPV6, SAFI_UNICAST);
        for(Map.Entry<Prefix, PathAttributes> e : pushedFlows4.entrySet()) announce(e.getKey(), e.getValue(), BgpServer.AFI_IPV4, SAFI_FLOWSPEC);
        for(Map.Entry<Prefix, PathAttributes> e : pushedFlows6.entrySet()) announce(e.getKey(), e.getValue(), BgpServer.AFI_IPV6, SAFI_FLOWSPEC);
        if(script != null) script.dispatch(true, remote(ch), stateName(ESTABLISHED));
    }

    /**
     * Called about once a second (idle events): sends a KEEPALIVE every third of the hold time
     * and closes the session when nothing came in for the hold time.
     */
    synchronized void tick(Channel ch) {
        // The timers run from OPEN_SENT on; before that, or with a hold time of 0, nothing
        // happens.
        if(ch != channel || state < OPEN_SENT || negotiatedHoldTime == 0) return;
        long now = System.currentTimeMillis();
        // With a hold time of 90, more than 90 seconds without any message fails the session with
        // Hold Timer Expired. Otherwise, a KEEPALIVE goes out once 30 seconds have passed since
        // the last send, but only from OPEN_CONFIRM on.
        if(now - lastReceived > negotiatedHoldTime * 1000L) {
            fail(ch, BgpMessage.Notification.HOLD_TIMER_EXPIRED, 0, null);
        } else if(state >= OPEN_CONFIRM && now - lastSent >= negotiatedHoldTime * 1000L / 3) {
            send(new BgpMessage.Keepalive());
        }
    }

    synchronized void shutdown() {
        Channel ch = channel;
        if(ch != null) {
            // Cleared before the Cease (subcode 2) so the close that follows is ignored by
            // disconnected. The learned routes therefore stay until release.
            channel = null;
            ch.writeAndFlush(new BgpMessage.Notification(BgpMessage.Notification.CEASE, 2, null))
                .addListener(ChannelFutureListener.CLOSE);
        }
        state = IDLE;
    }

    synchronized void release() {
        // Drops learned and local routes alike, so nothing is announced when the session is next
        // established.
        dropLearned();
        pushed4.clear();
        pushed6.clear();
        pushedFlows4.clear();
        pushedFlows6.clear();
    }

    // ---- learned routes ----

    private Map<Prefix, Route> learnedTable(int afi, int safi) {
        // Other AFI/SAFI pairs have no table, so learn ignores their UPDATEs.
        if(safi == SAFI_UNICAST) return afi == BgpServer.AFI_IPV4 ? routes4 : afi == BgpServer.AFI_IPV6 ? routes6 : null;
        if(safi == SAFI_FLOWSPEC) return afi == BgpServer.AFI_IPV4 ? flows4 : afi == BgpServer.AFI_IPV6 ? flows6 : null;
        return null;
    }

    private void learn(UpdateMessage update) {
        Map<Prefix, Route> table = learnedTable(update.afi, update.safi);
        if(table == null) return;
        boolean v6 = update.afi == BgpServer.AFI_IPV6;
        // Length counts and counters are kept only for unicast; FlowSpec rules are never looked up
        // by address.
        int[] lengths = update.safi == SAFI_UNICAST ? (v6 ? lengths6 : lengths4) : null;
        // Withdrawals are applied before announcements, so a prefix both withdrawn and announced
        // in one UPDATE ends up present.
        if(update.withdrawnRoutes != null) {
            for(Prefix p : update.withdrawnRoutes) {
                Route route = table.get(p);
                // The entry and its length count go only when removePath returns true. Withdrawing
                // an unknown prefix changes nothing.
                if(route != null && route.removePath(p.getPathId())) {
                    table.remove(p);
                    if(lengths != null) {
                        lengths[p.getLength()]--;
                        if(v6) removed6++; else removed4++;
                    }
                }
            }
        }
        // Announced prefixes need attributes; NLRI without path attributes adds nothing.
        if(update.reachableRoutes != null && update.pathAttributes != null) {
            for(Prefix p : update.reachableRoutes) {
                // A unicast prefix longer than the address, such as an IPv4 /33, would index past
                // the length array, so it is skipped.
                if(lengths != null && p.getLength() >= lengths.length) continue;
                Route route = table.get(p);
                if(route == null) {
                    route = new Route(p);
                    table.put(p, route);
                    if(lengths != null) {
                        lengths[p.getLength()]++;
                        if(v6) added6++; else added4++;
                    }
                }
                // An existing route gets this path id set again, so a repeated announcement
                // replaces that path's attributes.
                route.setPath(p.getPathId(), update.pathAttributes);
            }
        }
    }

    private void dropLearned() {
        routes4.clear();
        routes6.clear();
        flows4.clear();
        flows6.clear();
        // The counts are cleared with the tables, otherwise longestMatch would keep probing
        // lengths that hold no routes.
        Arrays.fill(lengths4, 0);
        Arrays.fill(lengths6, 0);
    }

    private static Route longestMatch(Map<Prefix, Route> table, int[] lengths, byte[] address) {
        // Tries the longest length first, so the first hit is the longest match, and skips lengths
        // with a zero count. With routes of only /8 and /24, any address costs at most two map
        // lookups.
        for(int len = lengths.length - 1; len >= 0; len--) {
            if(lengths[len] <= 0) continue;
            Route route = table.get(new Prefix((short)len, address));
            if(route != null) return route;
        }
        return null;
    }

    Route routeFor(IpV4Address address) {
        return longestMatch(routes4, lengths4, address.getAddress());
    }

    Route routeFor(Ipv6Address address) {
        return longestMatch(routes6, lengths6, address.getAddress());
    }

    PathAttributes getPath(Prefix prefix, int afi) {
        Map<Prefix, Route> table = learnedTable(afi, SAFI_UNICAST);
        Route route = table != null ? table.get(prefix) : null;
        // Returns any one of the paths when the route has several.
        return route != null ? route.anyPath() : null;
    }

    Set<Prefix> ipv4Prefixes() {
        // A sorted copy, so callers can iterate while routes keep changing.
        return new TreeSet<Prefix>(routes4.keySet());
    }

    Set<Prefix> ipv6Prefixes() {
        return new TreeSet<Prefix>(routes6.keySet());
    }

    int countIpv4Prefixes() {
        return routes4.size();
    }

    int countIpv6Prefixes() {
        return routes6.size();
    }

    int routeCount() {
        return routes4.size() + routes6.size();
    }

    synchronized long addedIpv4() { return added4; }
    synchronized long removedIpv4() { return removed4; }
    synchronized long addedIpv6() { return added6; }
    synchronized long removedIpv6() { return removed6; }
    synchronized long pushedAddedIpv4() { return pushedAdded4; }
    synchronized long pushedRemovedIpv4() { return pushedRemoved4; }
    synchronized long pushedAddedIpv6() { return pushedAdded6; }
    synchronized long pushedRemovedIpv6() { return pushedRemoved6; }

    /**
     * The FlowSpec rules learned from the neighbour, each as its match and then maps.
     */
    List<Map<String, Map<String, String>>> learnedFlows() {
        List<Map<String, Map<String, String>>> rules = new ArrayList<Map<String, Map<String, String>>>();
        // Rules are rebuilt from their NLRI bytes on every call.
        for(Route route : flows4.values()) rules.add(MatchSpec.describe(route.prefix, BgpServer.AFI_IPV4, route.anyPath()));
        for(Route route : flows6.values()) rules.add(MatchSpec.describe(route.prefix, BgpServer.AFI_IPV6, route.anyPath()));
        return rules;
    }

    // ---- traffic by prefix ----

    static final class Contribution {
        /**
         * One route's traffic value within a ranking.
         */
        final Route route;
        final double value;

        Contribution(Route route, double value) {
            this.route = route;
            this.value = value;
        }
    }

    /**
     * The chosen routes and the traffic summed over all routes considered.
     */
    static final class Tally {
        final List<Contribution> contributions;
        final double total;

        Tally(List<Contribution> contributions, double total) {
            this.contributions = contributions;
            this.total = total;
        }
    }

    /**
     * The n routes carrying the most traffic, largest first: by source (egress) or destination
     * (ingress), at least minValue each, leaving out routes no flow reached within maxAge seconds
     * (when maxAge is above zero); total is the traffic of all routes.
     */
    private static Tally topPrefixes(Map<Prefix, Route> table, boolean source, int n, double minValue, int maxAge, long timestamp) {
        // The ascending comparator makes the queue a min-heap, so the smallest kept route sits at
        // the head and is the one dropped.
        Comparator<Contribution> byValue = Comparator.comparingDouble(c -> c.value);
        // PriorityQueue refuses a capacity below 1. With n of 0, every route is polled right after
        // it is added and the list comes back empty.
        PriorityQueue<Contribution> top = new PriorityQueue<Contribution>(Math.max(1, n), byValue);
        double total = 0;
        for(Route route : table.values()) {
            // maxAge is in seconds and timestamp in milliseconds; maxAge 60 at time T leaves out
            // routes last updated before T - 60000.
            if(maxAge > 0 && route.lastUpdate() < timestamp - maxAge * 1000L) continue;
            double value = source ? route.egressValue(timestamp) : route.ingressValue(timestamp);
            // The total includes routes below minValue or outside the top n, but not stale ones.
            total += value;
            if(value <= 0 || value < minValue) continue;
            top.add(new Contribution(route, value));
            // Example with n = 2 and values 5, 3, 8: after 5 and 3 the heap is full, 8 is added
            // and 3 polled, and the sorted result is 8 then 5.
            if(top.size() > n) top.poll();
        }
        List<Contribution> list = new ArrayList<Contribution>(top);
        list.sort(byValue.reversed());
        return new Tally(list, total);
    }

    Tally topPrefixesIpv4(boolean source, int n, double minValue, int maxAge, long timestamp) {
        return topPrefixes(routes4, source, n, minValue, maxAge, timestamp);
    }

    Tally topPrefixesIpv6(boolean source, int n, double minValue, int maxAge, long timestamp) {
        return topPrefixes(routes6, source, n, minValue, maxAge, timestamp);
    }

    private static List<Route> children(Map<Prefix, Route> table, Prefix parent) {
        List<Route> list = new ArrayList<Route>();
        for(Route route : table.values()) {
            // Scans the whole table, and the result is sorted in Prefix order.
            if(parent.contains(route.prefix)) list.add(route);
        }
        list.sort(Comparator.comparing(r -> r.prefix));
        return list;
    }

    List<Route> childrenIpv4(Prefix parent) {
        return children(routes4, parent);
    }

    List<Route> childrenIpv6(Prefix parent) {
        return children(routes6, parent);
    }

    // ---- routes added locally ----

    private void announce(Prefix prefix, PathAttributes attr, int afi, int safi) {
        // True only for an IPv4 unicast route whose next hop is 16 bytes long while extended next
        // hop was agreed; the UPDATE is then built with mpOnly set.
        boolean mpOnly = afi == BgpServer.AFI_IPV4 && safi == SAFI_UNICAST && extendedNextHop
            && attr.getNextHop() != null && attr.getNextHop().getAddress().length == 16;
        // ADD-PATH is applied only to IPv4, matching what opened agreed for sending.
        send(new UpdateMessage(null, Collections.singletonList(prefix), attr, fourByteAs, extendedNextHop, mpOnly,
                false, addPathSend4 && afi == BgpServer.AFI_IPV4, false, false, afi, safi));
    }

    private void withdraw(Prefix prefix, int afi, int safi) {
        // A withdrawal carries no attributes.
        send(new UpdateMessage(Collections.singletonList(prefix), null, null, fourByteAs, extendedNextHop, false,
                false, addPathSend4 && afi == BgpServer.AFI_IPV4, false, false, afi, safi));
    }

    /**
     * Adds (or replaces) a route to announce; it is announced now if the session is established,
     * else when it is.
     */
    synchronized boolean addRoute(Prefix prefix, PathAttributes attr, int afi) {
        // Any AFI other than IPv6 goes to the IPv4 table. Replacing a route counts as another add
        // and sends it again, so the new attributes replace the old ones at the neighbour.
        boolean v6 = afi == BgpServer.AFI_IPV6;
        (v6 ? pushed6 : pushed4).put(prefix, attr);
        if(v6) pushedAdded6++; else pushedAdded4++;
        // When not Established, the route waits in the table until established sends it.
        if(state == ESTABLISHED) announce(prefix, attr, afi, SAFI_UNICAST);
        return true;
    }

    synchronized boolean removeRoute(Prefix prefix, int afi) {
        boolean v6 = afi == BgpServer.AFI_IPV6;
        // Nothing is sent or counted for a prefix that was never added.
        if((v6 ? pushed6 : pushed4).remove(prefix) == null) return false;
        if(v6) pushedRemoved6++; else pushedRemoved4++;
        if(state == ESTABLISHED) withdraw(prefix, afi, SAFI_UNICAST);
        return true;
    }

    synchronized boolean addRoute(MatchSpec spec, PathAttributes attr, int afi) {
        // Refused when FlowSpec for that family was not configured; FlowSpec rules are not
        // counted.
        if(!(afi == BgpServer.AFI_IPV6 ? flowspec6 : flowspec)) return false;
        (afi == BgpServer.AFI_IPV6 ? pushedFlows6 : pushedFlows4).put(spec.prefix, attr);
        if(state == ESTABLISHED) announce(spec.prefix, attr, afi, SAFI_FLOWSPEC);
        return true;
    }

    /**
     * Withdraws the FlowSpec rule added with the same match; false if there is none.
     */
    synchronized boolean removeFlow(MatchSpec spec, int afi) {
        // The key is the encoded match, so a spec built from the same match terms finds the rule
        // whatever its then map holds.
        if((afi == BgpServer.AFI_IPV6 ? pushedFlows6 : pushedFlows4).remove(spec.prefix) == null) return false;
        if(state == ESTABLISHED) withdraw(spec.prefix, afi, SAFI_FLOWSPEC);
        return true;
    }
}
