// Stand-in for org.openflow.protocol.openflow_1_3.statistics.OFStatisticsType (OpenFlow 1.3
// openflowj fork, not on Maven Central): the ofp_multipart_type values of OpenFlow 1.3, in wire
// order from 0.
package org.openflow.protocol.openflow_1_3.statistics;

public enum OFStatisticsType {
    DESC, FLOW, AGGREGATE, TABLE, PORT, QUEUE, GROUP, GROUP_DESC, GROUP_FEATURES, METER,
    METER_CONFIG, METER_FEATURES, TABLE_FEATURES, PORT_DESC
}
