// Stand-in for org.openflow.protocol.openflow_1_3.OFPacketIn (OpenFlow 1.3 openflowj fork, not on
// Maven Central): PACKET_IN of OpenFlow 1.3 (buffer_id, total_len, reason, table_id, cookie,
// match, 2 bytes pad, frame); the ingress port is the match's IN_PORT field.
package org.openflow.protocol.openflow_1_3;

import java.nio.ByteBuffer;

public class OFPacketIn extends OFMessage {
    private int bufferId;
    private final OFMatch match = new OFMatch();
    private byte[] packetData;

    public OFPacketIn() {
        super(OFType.PACKET_IN);
    }

    public int getBufferId() { return bufferId; }
    public byte[] getPacketData() { return packetData; }

    /** The IN_PORT of the match, 0 (no port) when the switch left it out. */
    public int getInPort() {
        Object port = match.getFieldValue(OFOXMFieldType.IN_PORT);
        return port != null ? (Integer) port : 0;
    }

    @Override
    public void readFrom(ByteBuffer bb) {
        super.readFrom(bb);
        bufferId = bb.getInt();
        bb.position(bb.position() + 12);
        match.readFrom(bb);
        bb.getShort();
        packetData = new byte[bb.remaining()];
        bb.get(packetData);
    }
}
