// Stand-in for org.openflow.protocol.openflow_1_3.OFPacketOut (OpenFlow 1.3 openflowj fork, not on
// Maven Central): PACKET_OUT of OpenFlow 1.3 (buffer_id, in_port, actions_len, 6 bytes pad,
// actions, frame when unbuffered).
package org.openflow.protocol.openflow_1_3;

import java.nio.ByteBuffer;
import java.util.List;

import org.openflow.protocol.openflow_1_3.action.OFAction;

/**
 * This stub has no readFrom or getters, so reading a PACKET_OUT keeps only its header, and inPort
 * stays 0 unless set.
 */
public class OFPacketOut extends OFMessage {
    public static final int BUFFER_ID_NONE = 0xffffffff;

    private final byte[] packetData;
    private final List<OFAction> actions;
    private final int bufferId;
    private int inPort;

    public OFPacketOut(byte[] packetData, List<OFAction> actions, int bufferId) {
        super(OFType.PACKET_OUT);
        this.packetData = packetData;
        this.actions = actions;
        this.bufferId = bufferId;
    }

    public void setInPort(int inPort) {
        this.inPort = inPort;
    }

    @Override
    public void writeTo(ByteBuffer bb) {
        super.writeTo(bb);
        int actionsLength = 0;
        for (OFAction a : actions) actionsLength += a.getLength();
        bb.putInt(bufferId).putInt(inPort).putShort((short) actionsLength).put(new byte[6]);
        for (OFAction a : actions) a.writeTo(bb);
        if (packetData != null) bb.put(packetData);
    }
}
