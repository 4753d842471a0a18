/*
 * Holds the attributes of one route as unchangeable values, mostly in text form. The same object
 * is shared by learned routes, locally added routes and the FlowSpec code. Besides the getters, it
 * can split the community string into standard and extended entries and print itself as a suffix
 * for route text.
 */
package com.pelnotec.rt.bgp;

import com.pelnotec.rt.Records.AgentId;

import java.util.ArrayList;
import java.util.List;

/**
 * The path attributes of a route, in the text forms UpdateMessage reads and writes: origin
 * "IGP", "EGP" or "INCOMPLETE"; AS path as numbers joined by '-' with AS_SET members in
 * parentheses; communities joined by '-', each "asn:value" (standard) or "type:subtype:value"
 * (extended). peerAs is the first AS of the path (the neighbouring AS), originAs the last (the AS
 * that originated the route).
 */
final class PathAttributes {

    private final String origin;
    private final AgentId nextHop;
    private final AgentId nextHopLinkLocal;
    /**
     * Boxed so that null means the attribute is absent rather than zero.
     */
    private final Long localPref;
    private final Long med;
    private final String asPath;
    private final String peerAs;
    private final String originAs;
    /**
     * Raw text as given; communityList is the only code that splits it.
     */
    private final String communities;

    PathAttributes(String origin, AgentId nextHop, AgentId nextHopLinkLocal, Long localPref, Long med,
            String asPath, String peerAs, String originAs, String communities) {
        this.origin = origin;
        this.nextHop = nextHop;
        this.nextHopLinkLocal = nextHopLinkLocal;
        this.localPref = localPref;
        this.med = med;
        this.asPath = asPath;
        this.peerAs = peerAs;
        this.originAs = originAs;
        this.communities = communities;
    }

    String getOrigin() { return origin; }

    AgentId getNextHop() { return nextHop; }

    AgentId getNextHopLinkLocal() { return nextHopLinkLocal; }

    Long getLocalPref() { return localPref; }

    Long getMed() { return med; }

    String getAsPath() { return asPath; }

    String getPeerAs() { return peerAs; }

    String getOriginAs() { return originAs; }

    String getCommunities() { return communities; }

    /**
     * The communities of the kinds asked for, standard ("asn:value") and/or extended
     * ("type:subtype:value"); null when there are none.
     */
    List<String> communityList(boolean standard, boolean extended) {
        if(communities == null) return null;
        List<String> list = new ArrayList<String>();
        // Entries may be separated by '-', ',' or whitespace, so "65000:1, 128:6:0" and
        // "65000:1-128:6:0" split alike. A leading separator yields an empty first entry, which
        // has no colons and is dropped.
        for(String community : communities.split("[-,\\s]+")) {
            // Counts colons by the length difference: one colon means a standard community, two an
            // extended one. Entries with any other count are never returned; for example
            // "65000:1-128:6:0" gives [65000:1] as standard and [128:6:0] as extended.
            int colons = community.length() - community.replace(":", "").length();
            if((standard && colons == 1) || (extended && colons == 2)) list.add(community);
        }
        // An empty result is returned as null, so callers only need to test for null.
        return list.isEmpty() ? null : list;
    }

    @Override
    public String toString() {
        // Every part starts with ", " so the text can follow a prefix in a route description. The
        // next hop is printed even when it is null.
        StringBuilder sb = new StringBuilder();
        sb.append(", origin=").append(origin);
        sb.append(", nexthop=").append(nextHop);
        if(nextHopLinkLocal != null) sb.append(", nexthoplinklocal=").append(nextHopLinkLocal);
        if(localPref != null) sb.append(", localpref=").append(localPref);
        if(med != null) sb.append(", med=").append(med);
        if(asPath != null) sb.append(", aspath=").append(asPath);
        if(communities != null) sb.append(", communities=").append(communities);
        return sb.toString();
    }
}
