// Stand-in for org.openflow.protocol.openflow_1_3.instruction.OFInstructionApplyActions (OpenFlow
// 1.3 openflowj fork, not on Maven Central): OFPIT_APPLY_ACTIONS, 4 bytes pad then the actions.
package org.openflow.protocol.openflow_1_3.instruction;

import java.nio.ByteBuffer;
import java.util.List;

import org.openflow.protocol.openflow_1_3.action.OFAction;

public class OFInstructionApplyActions extends OFInstruction {
    private final List<OFAction> actions;

    public OFInstructionApplyActions(List<OFAction> actions) {
        super(OFInstructionType.APPLY_ACTIONS);
        this.actions = actions;
    }

    @Override
    public int getLength() {
        int length = 8;
        for (OFAction a : actions) length += a.getLength();
        return length;
    }

    @Override
    public void writeTo(ByteBuffer bb) {
        super.writeTo(bb);
        bb.putInt(0);
        for (OFAction a : actions) a.writeTo(bb);
    }

    @Override
    public String toString() {
        return "apply" + actions;
    }
}
