// Stand-in for org.openflow.protocol.openflow_1_3.OFStatisticsRequest (OpenFlow 1.3 openflowj fork,
// not on Maven Central): MULTIPART_REQUEST (type, flags, 4 bytes pad) with an empty body, as
// PORT_DESC and a TABLE_FEATURES query send it.
package org.openflow.protocol.openflow_1_3;

import java.nio.ByteBuffer;

import org.openflow.protocol.openflow_1_3.statistics.OFStatisticsType;

public class OFStatisticsRequest extends OFMessage {
    private OFStatisticsType statisticsType;

    public OFStatisticsRequest() {
        super(OFType.STATS_REQUEST);
    }

    public void setStatisticsType(OFStatisticsType statisticsType) {
        this.statisticsType = statisticsType;
    }

    @Override
    public void writeTo(ByteBuffer bb) {
        super.writeTo(bb);
        bb.putShort((short) statisticsType.ordinal()).putShort((short) 0).putInt(0);
    }
}
