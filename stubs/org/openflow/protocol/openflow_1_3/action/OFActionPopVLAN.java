// Stand-in for org.openflow.protocol.openflow_1_3.action.OFActionPopVLAN (OpenFlow 1.3 openflowj
// fork, not on Maven Central): OFPAT_POP_VLAN, 8 bytes (4 bytes pad).
package org.openflow.protocol.openflow_1_3.action;

import java.nio.ByteBuffer;

public class OFActionPopVLAN extends OFAction {

    public OFActionPopVLAN() {
        super(OFActionType.POP_VLAN);
    }

    @Override
    public int getLength() {
        return 8;
    }

    @Override
    public void writeTo(ByteBuffer bb) {
        super.writeTo(bb);
        bb.putInt(0);
    }
}
