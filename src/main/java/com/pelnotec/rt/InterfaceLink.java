package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;

/**
 * A topology link seen from one of its interfaces: the local node and port, and the far end's
 * node, port and, when known, agent and ifIndex.
 */
public record InterfaceLink(String linkName, String localNode, String localPort,
        AgentAddress remoteAgent, String remoteIfIndex, String remoteNode, String remotePort) {
}
