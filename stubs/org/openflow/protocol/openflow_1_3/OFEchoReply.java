// Stand-in for org.openflow.protocol.openflow_1_3.OFEchoReply (OpenFlow 1.3 openflowj fork, not on
// Maven Central): ECHO_REPLY, a bare ofp_header in OpenFlow 1.3.
package org.openflow.protocol.openflow_1_3;

public class OFEchoReply extends OFMessage {
    public OFEchoReply() {
        super(OFType.ECHO_REPLY);
    }
}
