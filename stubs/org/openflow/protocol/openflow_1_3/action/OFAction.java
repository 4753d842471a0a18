// Stand-in for org.openflow.protocol.openflow_1_3.action.OFAction (OpenFlow 1.3 openflowj fork, not
// on Maven Central): an action (type, length, body). A plain OFAction is the 4-byte action id
// that table features list.
package org.openflow.protocol.openflow_1_3.action;

import java.nio.ByteBuffer;

public class OFAction {
    protected OFActionType type;

    public OFAction(OFActionType type) {
        this.type = type;
    }

    public OFActionType getType() {
        return type;
    }

    public int getLength() {
        return 4;
    }

    /** Writes type and length; subclasses write their body after. */
    public void writeTo(ByteBuffer bb) {
        bb.putShort((short) type.getCode()).putShort((short) getLength());
    }

    @Override
    public String toString() {
        return type.name().toLowerCase();
    }
}
