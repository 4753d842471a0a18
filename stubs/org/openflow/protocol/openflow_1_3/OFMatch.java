// Stand-in for org.openflow.protocol.openflow_1_3.OFMatch (OpenFlow 1.3 openflowj fork, not on
// Maven Central): ofp_match of type OFPMT_OXM (1): type, length (4 + fields), the OXM fields, then
// zero padding to 8 bytes.
package org.openflow.protocol.openflow_1_3;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class OFMatch {
    private List<OFOXMField> fields = new ArrayList<OFOXMField>();

    public void setMatchFields(List<OFMatchField> matchFields) {
        fields = new ArrayList<OFOXMField>(matchFields);
    }

    public void setDataLayerDestination(byte[] address) {
        fields.add(new OFMatchField(OFOXMFieldType.ETH_DST, address));
    }

    /** The value of a field, or null when the match does not hold it. */
    public Object getFieldValue(OFOXMFieldType type) {
        for (OFOXMField f : fields) if (f.getType() == type) return f.getValue();
        return null;
    }

    /** Exact match on the ingress port and the Ethernet addresses and type of a frame. */
    public OFMatch loadFromPacket(byte[] packet, int inPort) {
        ByteBuffer bb = ByteBuffer.wrap(packet);
        byte[] dst = new byte[6], src = new byte[6];
        fields.add(new OFMatchField(OFOXMFieldType.IN_PORT, inPort));
        if (packet.length >= 14) {
            bb.get(dst).get(src);
            fields.add(new OFMatchField(OFOXMFieldType.ETH_DST, dst));
            fields.add(new OFMatchField(OFOXMFieldType.ETH_SRC, src));
            fields.add(new OFMatchField(OFOXMFieldType.ETH_TYPE, bb.getShort()));
        }
        return this;
    }

    public void readFrom(ByteBuffer bb) {
        int start = bb.position();
        bb.getShort();
        int length = bb.getShort() & 0xffff;
        while (bb.position() < start + length) {
            OFOXMField f = OFOXMField.read(bb, true);
            if (f != null) fields.add(f);
        }
        bb.position(start + OFMessage.padded(length));
    }

    public void writeTo(ByteBuffer bb) {
        int length = 4;
        for (OFOXMField f : fields) length += f.getLength();
        bb.putShort((short) 1).putShort((short) length);
        for (OFOXMField f : fields) f.writeTo(bb);
        bb.put(new byte[OFMessage.padded(length) - length]);
    }

    @Override
    public String toString() {
        return "OFMatch" + fields;
    }
}
