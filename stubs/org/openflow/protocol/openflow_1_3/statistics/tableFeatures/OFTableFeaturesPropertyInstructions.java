// Stand-in for org.openflow.protocol.openflow_1_3.statistics.tableFeatures.OFTableFeaturesPropertyInstructions
// (OpenFlow 1.3 openflowj fork, not on Maven Central): the instruction ids a table supports, each
// type and length; unlisted (experimenter) ids are skipped.
package org.openflow.protocol.openflow_1_3.statistics.tableFeatures;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.openflow.protocol.openflow_1_3.instruction.OFInstruction;
import org.openflow.protocol.openflow_1_3.instruction.OFInstructionType;

public class OFTableFeaturesPropertyInstructions extends OFTableFeaturesProperty {
    private final List<OFInstruction> instructions = new ArrayList<OFInstruction>();

    public List<OFInstruction> getInstructions() {
        return instructions;
    }

    @Override
    protected void readBody(ByteBuffer bb, int bodyLength) {
        int end = bb.position() + bodyLength;
        while (bb.position() + 4 <= end) {
            int start = bb.position();
            OFInstructionType type = OFInstructionType.fromCode(bb.getShort() & 0xffff);
            int length = bb.getShort() & 0xffff;
            if (type != null) instructions.add(new OFInstruction(type));
            bb.position(start + Math.max(length, 4));
        }
    }
}
