package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;

/**
 * Where a MAC address was last seen entering the network: the switch agent and input interface of
 * an ingress flow from it, with the addresses, VLAN and link aggregation ids seen there (null when
 * unknown).
 */
public record LocatedInterface(
        AgentAddress agent,
        String ifIndex,
        IpV4Address ipAddress,
        Ipv6Address ip6Address,
        Integer vlan,
        String aggActorSystemId,
        String aggPartnerOperSystemId,
        String aggAttachedAggId,
        long lastSeen) {
}
