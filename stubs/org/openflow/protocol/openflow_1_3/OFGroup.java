// Stand-in for org.openflow.protocol.openflow_1_3.OFGroup (OpenFlow 1.3 openflowj fork, not on
// Maven Central): the reserved group number OFPG_ANY of OpenFlow 1.3.
package org.openflow.protocol.openflow_1_3;

public enum OFGroup {
    OFPG_ANY(0xffffffff);

    private final int value;

    OFGroup(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
