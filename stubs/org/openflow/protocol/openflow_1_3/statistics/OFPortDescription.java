// Stand-in for org.openflow.protocol.openflow_1_3.statistics.OFPortDescription (OpenFlow 1.3
// openflowj fork, not on Maven Central): one ofp_port of a PORT_DESC multipart reply.
package org.openflow.protocol.openflow_1_3.statistics;

import java.nio.ByteBuffer;

import org.openflow.protocol.openflow_1_3.OFPhysicalPort;

public class OFPortDescription extends OFStatistics {
    private final OFPhysicalPort port = new OFPhysicalPort();

    public OFPhysicalPort getPort() {
        return port;
    }

    @Override
    public void readFrom(ByteBuffer bb) {
        port.readFrom(bb);
    }
}
