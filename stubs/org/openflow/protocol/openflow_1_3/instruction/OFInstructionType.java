// Stand-in for org.openflow.protocol.openflow_1_3.instruction.OFInstructionType (OpenFlow 1.3
// openflowj fork, not on Maven Central): the ofp_instruction_type values of OpenFlow 1.3, in wire
// order from 1.
package org.openflow.protocol.openflow_1_3.instruction;

public enum OFInstructionType {
    GOTO_TABLE, WRITE_METADATA, WRITE_ACTIONS, APPLY_ACTIONS, CLEAR_ACTIONS, METER;

    public int getCode() {
        return ordinal() + 1;
    }

    /** The type with this wire code, or null (e.g. an experimenter instruction). */
    public static OFInstructionType fromCode(int code) {
        return code >= 1 && code <= values().length ? values()[code - 1] : null;
    }
}
