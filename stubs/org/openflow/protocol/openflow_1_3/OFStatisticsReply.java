// Stand-in for org.openflow.protocol.openflow_1_3.OFStatisticsReply (OpenFlow 1.3 openflowj fork,
// not on Maven Central): MULTIPART_REPLY (type, flags, 4 bytes pad, body). The body is read for
// PORT_DESC (ofp_port entries) and TABLE_FEATURES; other types keep an empty list. Each part of a
// reply split with OFPMPF_REPLY_MORE arrives as its own message.
package org.openflow.protocol.openflow_1_3;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.openflow.protocol.openflow_1_3.statistics.OFPortDescription;
import org.openflow.protocol.openflow_1_3.statistics.OFStatistics;
import org.openflow.protocol.openflow_1_3.statistics.OFStatisticsType;
import org.openflow.protocol.openflow_1_3.statistics.OFTableFeatures;

public class OFStatisticsReply extends OFMessage {
    private OFStatisticsType statisticsType;
    private final List<OFStatistics> statistics = new ArrayList<OFStatistics>();

    public OFStatisticsReply() {
        super(OFType.STATS_REPLY);
    }

    /** The multipart type, or null for one OpenFlow 1.3 does not define. */
    public OFStatisticsType getStatisticsType() {
        return statisticsType;
    }

    public List<OFStatistics> getStatistics() {
        return statistics;
    }

    @Override
    public void readFrom(ByteBuffer bb) {
        super.readFrom(bb);
        int code = bb.getShort() & 0xffff;
        statisticsType = code < OFStatisticsType.values().length ? OFStatisticsType.values()[code] : null;
        bb.getShort();
        bb.getInt();
        while (bb.hasRemaining()) {
            OFStatistics entry;
            if (statisticsType == OFStatisticsType.PORT_DESC) entry = new OFPortDescription();
            else if (statisticsType == OFStatisticsType.TABLE_FEATURES) entry = new OFTableFeatures();
            else break;
            entry.readFrom(bb);
            statistics.add(entry);
        }
    }
}
