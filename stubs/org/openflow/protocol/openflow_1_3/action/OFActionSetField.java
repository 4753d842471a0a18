// Stand-in for org.openflow.protocol.openflow_1_3.action.OFActionSetField (OpenFlow 1.3 openflowj
// fork, not on Maven Central): OFPAT_SET_FIELD, one OXM TLV padded so the action is a multiple of
// 8 bytes.
package org.openflow.protocol.openflow_1_3.action;

import java.nio.ByteBuffer;

import org.openflow.protocol.openflow_1_3.OFMessage;
import org.openflow.protocol.openflow_1_3.OFOXMField;
import org.openflow.protocol.openflow_1_3.OFOXMFieldType;

public class OFActionSetField extends OFAction {
    private final OFOXMField field;

    public OFActionSetField(OFOXMFieldType type, Object value) {
        super(OFActionType.SET_FIELD);
        field = new OFOXMField(type, value, null);
    }

    public OFOXMField getField() {
        return field;
    }

    @Override
    public int getLength() {
        return OFMessage.padded(4 + field.getLength());
    }

    @Override
    public void writeTo(ByteBuffer bb) {
        super.writeTo(bb);
        field.writeTo(bb);
        bb.put(new byte[getLength() - 4 - field.getLength()]);
    }

    @Override
    public String toString() {
        return "set_field:" + field;
    }
}
