package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;

/**
 * The agent interfaces at the two ends of a topology link, in the link's own node1/node2 order.
 * An end whose interface is not known has a null agent and ifIndex.
 */
public record LinkInfo(AgentAddress agent1, String ifIndex1, AgentAddress agent2, String ifIndex2) {
}
