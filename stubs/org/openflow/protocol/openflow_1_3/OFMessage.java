// Stand-in for org.openflow.protocol.openflow_1_3.OFMessage (OpenFlow 1.3 openflowj fork, not on
// Maven Central): the 8-byte ofp_header (version, type, length, xid) of OpenFlow 1.3.
package org.openflow.protocol.openflow_1_3;

import java.nio.ByteBuffer;

public class OFMessage {
    public static final byte OFP_VERSION = 4;
    public static final int MINIMUM_LENGTH = 8;

    protected byte version = OFP_VERSION;
    protected OFType type;
    protected int length = MINIMUM_LENGTH;
    protected int xid;

    public OFMessage(OFType type) {
        this.type = type;
    }

    public OFType getType() {
        return type;
    }

    public byte getVersion() {
        return version;
    }

    public int getXid() {
        return xid;
    }

    public void setXid(int xid) {
        this.xid = xid;
    }

    public int getLengthU() {
        return length;
    }

    /** Sets the length field to the number of bytes writeTo writes. */
    public void computeLength() {
        ByteBuffer scratch = ByteBuffer.allocate(0xffff);
        writeTo(scratch);
        length = scratch.position();
    }

    /** Reads the header; subclasses read their body after it, within the buffer's limit. */
    public void readFrom(ByteBuffer bb) {
        version = bb.get();
        type = OFType.values()[bb.get() & 0xff];
        length = bb.getShort() & 0xffff;
        xid = bb.getInt();
    }

    public void writeTo(ByteBuffer bb) {
        bb.put(version).put((byte) type.ordinal()).putShort((short) length).putInt(xid);
    }

    /** Length rounded up to the 8-byte alignment OpenFlow 1.3 uses for matches, properties and elements. */
    public static int padded(int length) {
        return (length + 7) & ~7;
    }

    @Override
    public String toString() {
        return type + "{version = " + version + ", xid = " + xid + ", length = " + length + "}";
    }
}
