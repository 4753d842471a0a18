// Stand-in for org.openflow.protocol.openflow_1_3.OFOXMField (OpenFlow 1.3 openflowj fork, not on
// Maven Central): one OXM TLV of class OPENFLOW_BASIC (0x8000): a 32-bit header (class, field,
// hasmask bit, length) then the value and, when masked, the mask. Values are Byte, Short or
// Integer numbers, or byte arrays (MAC and IPv6 addresses). A header alone (as listed in table
// features) has no value.
package org.openflow.protocol.openflow_1_3;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class OFOXMField {
    private static final int OPENFLOW_BASIC = 0x8000;

    protected OFOXMFieldType type;
    protected Object value;
    protected Object mask;
    protected byte hasMask;

    public OFOXMField(OFOXMFieldType type, Object value, Object mask) {
        this.type = type;
        this.value = value;
        this.mask = mask;
        this.hasMask = (byte) (mask != null ? 1 : 0);
    }

    public OFOXMFieldType getType() {
        return type;
    }

    public byte getHasMask() {
        return hasMask;
    }

    public Object getValue() {
        return value;
    }

    /** TLV length: header, value and mask. */
    public int getLength() {
        return 4 + type.getValueLength() * (mask != null ? 2 : 1);
    }

    public void writeTo(ByteBuffer bb) {
        int payload = type.getValueLength() * (mask != null ? 2 : 1);
        bb.putInt(OPENFLOW_BASIC << 16 | type.getField() << 9 | hasMask << 8 | payload);
        putValue(bb, value);
        if (mask != null) putValue(bb, mask);
    }

    private void putValue(ByteBuffer bb, Object v) {
        if (v instanceof byte[]) {
            bb.put((byte[]) v);
        } else {
            long n = ((Number) v).longValue();
            for (int i = type.getValueLength() - 1; i >= 0; i--) bb.put((byte) (n >>> (8 * i)));
        }
    }

    /**
     * Reads one OXM header and, when withValue, its value and mask (a number for fields up to 4
     * bytes, else a byte array). Returns null, with the TLV skipped, for a field or class not
     * listed in OFOXMFieldType.
     */
    public static OFOXMField read(ByteBuffer bb, boolean withValue) {
        int header = bb.getInt();
        int payload = header & 0xff;
        boolean masked = (header & 0x100) != 0;
        OFOXMFieldType type = (header >>> 16) == OPENFLOW_BASIC ? OFOXMFieldType.fromField((header >>> 9) & 0x7f) : null;
        if (type == null || !withValue) {
            if (withValue) bb.position(bb.position() + payload);
            if (type == null) return null;
            OFOXMField id = new OFOXMField(type, null, null);
            id.hasMask = (byte) (masked ? 1 : 0);
            return id;
        }
        Object value = readValue(bb, type);
        return new OFOXMField(type, value, masked ? readValue(bb, type) : null);
    }

    private static Object readValue(ByteBuffer bb, OFOXMFieldType type) {
        switch (type.getValueLength()) {
        case 1: return bb.get();
        case 2: return bb.getShort();
        case 4: return bb.getInt();
        default:
            byte[] bytes = new byte[type.getValueLength()];
            bb.get(bytes);
            return bytes;
        }
    }

    @Override
    public String toString() {
        return type.getName() + "=" + text(value) + (mask != null ? "/" + text(mask) : "");
    }

    private static String text(Object v) {
        return v instanceof byte[] ? Arrays.toString((byte[]) v) : String.valueOf(v);
    }
}
