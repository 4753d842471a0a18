// Stand-in for org.openflow.protocol.openflow_1_3.OFEchoRequest (OpenFlow 1.3 openflowj fork, not on
// Maven Central): ECHO_REQUEST, a bare ofp_header in OpenFlow 1.3.
package org.openflow.protocol.openflow_1_3;

public class OFEchoRequest extends OFMessage {
    public OFEchoRequest() {
        super(OFType.ECHO_REQUEST);
    }
}
