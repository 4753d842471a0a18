// Stand-in for org.openflow.protocol.openflow_1_3.OFPort (OpenFlow 1.3 openflowj fork, not on Maven
// Central): the reserved 32-bit port numbers of OpenFlow 1.3.
package org.openflow.protocol.openflow_1_3;

public enum OFPort {
    OFPP_MAX(0xffffff00), OFPP_IN_PORT(0xfffffff8), OFPP_TABLE(0xfffffff9), OFPP_NORMAL(0xfffffffa),
    OFPP_FLOOD(0xfffffffb), OFPP_ALL(0xfffffffc), OFPP_CONTROLLER(0xfffffffd),
    OFPP_LOCAL(0xfffffffe), OFPP_ANY(0xffffffff);

    private final int value;

    OFPort(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
