// Stand-in for org.openflow.protocol.openflow_1_3.OFPortStatus (OpenFlow 1.3 openflowj fork, not on
// Maven Central): PORT_STATUS (reason, 7 bytes pad, ofp_port); reasons in wire order from 0.
package org.openflow.protocol.openflow_1_3;

import java.nio.ByteBuffer;

public class OFPortStatus extends OFMessage {
    public enum OFPortReason { OFPPR_ADD, OFPPR_DELETE, OFPPR_MODIFY }

    private byte reason;
    private final OFPhysicalPort desc = new OFPhysicalPort();

    public OFPortStatus() {
        super(OFType.PORT_STATUS);
    }

    public byte getReason() { return reason; }
    public OFPhysicalPort getDesc() { return desc; }

    @Override
    public void readFrom(ByteBuffer bb) {
        super.readFrom(bb);
        reason = bb.get();
        bb.position(bb.position() + 7);
        desc.readFrom(bb);
    }
}
