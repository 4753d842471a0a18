// Stand-in for org.openflow.protocol.openflow_1_3.OFOXMFieldType (OpenFlow 1.3 openflowj fork, not
// on Maven Central): the OpenFlow 1.3 OXM basic-class fields the controller matches and sets, in
// wire order, each with its field number and value length in bytes.
package org.openflow.protocol.openflow_1_3;

public enum OFOXMFieldType {
    IN_PORT(0, 4), ETH_DST(3, 6), ETH_SRC(4, 6), ETH_TYPE(5, 2), VLAN_VID(6, 2), VLAN_PCP(7, 1),
    IP_DSCP(8, 1), IP_PROTO(10, 1), IPV4_SRC(11, 4), IPV4_DST(12, 4), TCP_SRC(13, 2), TCP_DST(14, 2),
    UDP_SRC(15, 2), UDP_DST(16, 2), ICMPV4_TYPE(19, 1), ICMPV4_CODE(20, 1), IPV6_SRC(26, 16),
    IPV6_DST(27, 16), ICMPV6_TYPE(29, 1), ICMPV6_CODE(30, 1);

    private final int field;
    private final int valueLength;

    OFOXMFieldType(int field, int valueLength) {
        this.field = field;
        this.valueLength = valueLength;
    }

    public int getField() {
        return field;
    }

    public int getValueLength() {
        return valueLength;
    }

    public String getName() {
        return name().toLowerCase();
    }

    /** The type with this field number, or null for a field not listed. */
    public static OFOXMFieldType fromField(int field) {
        for (OFOXMFieldType t : values()) if (t.field == field) return t;
        return null;
    }
}
