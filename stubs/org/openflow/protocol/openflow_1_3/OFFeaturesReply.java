// Stand-in for org.openflow.protocol.openflow_1_3.OFFeaturesReply (OpenFlow 1.3 openflowj fork, not
// on Maven Central): FEATURES_REPLY of OpenFlow 1.3 (datapath_id, n_buffers, n_tables,
// auxiliary_id, pad, capabilities, reserved); ports come in the PORT_DESC multipart instead.
package org.openflow.protocol.openflow_1_3;

import java.nio.ByteBuffer;

public class OFFeaturesReply extends OFMessage {
    private long datapathId;
    private int buffers;
    private byte tables;
    private int capabilities;

    public OFFeaturesReply() {
        super(OFType.FEATURES_REPLY);
    }

    public long getDatapathId() { return datapathId; }
    public int getBuffers() { return buffers; }
    public byte getTables() { return tables; }
    public int getCapabilities() { return capabilities; }

    @Override
    public void readFrom(ByteBuffer bb) {
        super.readFrom(bb);
        datapathId = bb.getLong();
        buffers = bb.getInt();
        tables = bb.get();
        bb.get();
        bb.getShort();
        capabilities = bb.getInt();
    }
}
