// Stand-in for org.openflow.protocol.openflow_1_3.action.OFActionOutput (OpenFlow 1.3 openflowj
// fork, not on Maven Central): OFPAT_OUTPUT, 16 bytes (port, max_len, 6 bytes pad).
package org.openflow.protocol.openflow_1_3.action;

import java.nio.ByteBuffer;

public class OFActionOutput extends OFAction {
    private int port;
    private short maxLength;

    public OFActionOutput() {
        super(OFActionType.OUTPUT);
    }

    public OFActionOutput(int port, short maxLength) {
        this();
        this.port = port;
        this.maxLength = maxLength;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setMaxLength(short maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public int getLength() {
        return 16;
    }

    @Override
    public void writeTo(ByteBuffer bb) {
        super.writeTo(bb);
        bb.putInt(port).putShort(maxLength).put(new byte[6]);
    }

    @Override
    public String toString() {
        return "output=" + Integer.toUnsignedString(port);
    }
}
