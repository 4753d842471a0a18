// Stand-in for org.openflow.protocol.openflow_1_3.OFBarrierRequest (OpenFlow 1.3 openflowj fork, not on
// Maven Central): BARRIER_REQUEST, a bare ofp_header in OpenFlow 1.3.
package org.openflow.protocol.openflow_1_3;

public class OFBarrierRequest extends OFMessage {
    public OFBarrierRequest() {
        super(OFType.BARRIER_REQUEST);
    }
}
