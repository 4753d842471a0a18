// Stand-in for org.openflow.protocol.openflow_1_3.instruction.OFInstruction (OpenFlow 1.3 openflowj
// fork, not on Maven Central): an instruction (type, length, body). A plain OFInstruction is the
// 4-byte instruction id that table features list.
package org.openflow.protocol.openflow_1_3.instruction;

import java.nio.ByteBuffer;

public class OFInstruction {
    protected OFInstructionType type;

    public OFInstruction(OFInstructionType type) {
        this.type = type;
    }

    public OFInstructionType getType() {
        return type;
    }

    public int getLength() {
        return 4;
    }

    /** Writes type and length; subclasses write their body after. */
    public void writeTo(ByteBuffer bb) {
        bb.putShort((short) type.getCode()).putShort((short) getLength());
    }
}
