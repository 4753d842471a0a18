// Stand-in for org.openflow.protocol.openflow_1_3.action.OFActionType (OpenFlow 1.3 openflowj fork,
// not on Maven Central): the ofp_action_type values of OpenFlow 1.3 with their wire codes.
package org.openflow.protocol.openflow_1_3.action;

public enum OFActionType {
    OUTPUT(0), COPY_TTL_OUT(11), COPY_TTL_IN(12), SET_MPLS_TTL(15), DEC_MPLS_TTL(16),
    PUSH_VLAN(17), POP_VLAN(18), PUSH_MPLS(19), POP_MPLS(20), SET_QUEUE(21), GROUP(22),
    SET_NW_TTL(23), DEC_NW_TTL(24), SET_FIELD(25), PUSH_PBB(26), POP_PBB(27);

    private final int code;

    OFActionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The type with this wire code, or null (e.g. an experimenter action). */
    public static OFActionType fromCode(int code) {
        for (OFActionType t : values()) if (t.code == code) return t;
        return null;
    }
}
