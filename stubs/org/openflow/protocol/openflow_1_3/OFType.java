// Stand-in for org.openflow.protocol.openflow_1_3.OFType (OpenFlow 1.3 openflowj fork, not on
// Maven Central): the ofp_type message types of OpenFlow 1.3, in wire order from 0 (multipart
// request and reply under their 1.0 names STATS_REQUEST and STATS_REPLY).
package org.openflow.protocol.openflow_1_3;

public enum OFType {
    HELLO, ERROR, ECHO_REQUEST, ECHO_REPLY, EXPERIMENTER, FEATURES_REQUEST, FEATURES_REPLY,
    GET_CONFIG_REQUEST, GET_CONFIG_REPLY, SET_CONFIG, PACKET_IN, FLOW_REMOVED, PORT_STATUS,
    PACKET_OUT, FLOW_MOD, GROUP_MOD, PORT_MOD, TABLE_MOD, STATS_REQUEST, STATS_REPLY,
    BARRIER_REQUEST, BARRIER_REPLY, QUEUE_GET_CONFIG_REQUEST, QUEUE_GET_CONFIG_REPLY,
    ROLE_REQUEST, ROLE_REPLY, GET_ASYNC_REQUEST, GET_ASYNC_REPLY, SET_ASYNC, METER_MOD
}
