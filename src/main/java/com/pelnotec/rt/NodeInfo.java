package com.pelnotec.rt;

/**
 * The topology port an agent interface maps to: node and port names, and the OpenFlow datapath id
 * and port number when the topology gives them.
 */
public record NodeInfo(String node, String port, String dpid, String ofport) {
}
