// Stand-in for org.openflow.protocol.openflow_1_3.instruction.OFInstructionGotoTable (OpenFlow 1.3
// openflowj fork, not on Maven Central): OFPIT_GOTO_TABLE, 8 bytes (table_id, 3 bytes pad).
package org.openflow.protocol.openflow_1_3.instruction;

import java.nio.ByteBuffer;

public class OFInstructionGotoTable extends OFInstruction {
    private final byte tableId;

    public OFInstructionGotoTable(byte tableId) {
        super(OFInstructionType.GOTO_TABLE);
        this.tableId = tableId;
    }

    @Override
    public int getLength() {
        return 8;
    }

    @Override
    public void writeTo(ByteBuffer bb) {
        super.writeTo(bb);
        bb.put(tableId).put(new byte[3]);
    }

    @Override
    public String toString() {
        return "goto_table=" + (tableId & 0xff);
    }
}
