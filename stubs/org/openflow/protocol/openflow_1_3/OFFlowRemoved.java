// Stand-in for org.openflow.protocol.openflow_1_3.OFFlowRemoved (OpenFlow 1.3 openflowj fork, not on
// Maven Central): FLOW_REMOVED of OpenFlow 1.3 (cookie, priority, reason, table_id, durations,
// timeouts, counters, match); only the cookie and reason are kept.
package org.openflow.protocol.openflow_1_3;

import java.nio.ByteBuffer;

public class OFFlowRemoved extends OFMessage {
    public enum OFFlowRemovedReason { OFPRR_IDLE_TIMEOUT, OFPRR_HARD_TIMEOUT, OFPRR_DELETE, OFPRR_GROUP_DELETE }

    private long cookie;
    private OFFlowRemovedReason reason;

    public OFFlowRemoved() {
        super(OFType.FLOW_REMOVED);
    }

    public long getCookie() { return cookie; }

    /** The reason, or null for a value OpenFlow 1.3 does not define. */
    public OFFlowRemovedReason getReason() { return reason; }

    @Override
    public void readFrom(ByteBuffer bb) {
        super.readFrom(bb);
        cookie = bb.getLong();
        bb.getShort();
        int r = bb.get() & 0xff;
        reason = r < OFFlowRemovedReason.values().length ? OFFlowRemovedReason.values()[r] : null;
    }
}
