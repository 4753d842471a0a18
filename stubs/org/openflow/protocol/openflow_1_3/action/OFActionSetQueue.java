// Stand-in for org.openflow.protocol.openflow_1_3.action.OFActionSetQueue (OpenFlow 1.3 openflowj
// fork, not on Maven Central): OFPAT_SET_QUEUE, 8 bytes (queue_id).
package org.openflow.protocol.openflow_1_3.action;

import java.nio.ByteBuffer;

public class OFActionSetQueue extends OFAction {
    private int queueId;

    public OFActionSetQueue() {
        super(OFActionType.SET_QUEUE);
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    @Override
    public int getLength() {
        return 8;
    }

    @Override
    public void writeTo(ByteBuffer bb) {
        super.writeTo(bb);
        bb.putInt(queueId);
    }
}
