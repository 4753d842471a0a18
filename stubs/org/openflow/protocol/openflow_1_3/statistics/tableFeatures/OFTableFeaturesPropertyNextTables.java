// Stand-in for org.openflow.protocol.openflow_1_3.statistics.tableFeatures.OFTableFeaturesPropertyNextTables
// (OpenFlow 1.3 openflowj fork, not on Maven Central): the table ids a table may go to, one byte
// each.
package org.openflow.protocol.openflow_1_3.statistics.tableFeatures;

import java.nio.ByteBuffer;

public class OFTableFeaturesPropertyNextTables extends OFTableFeaturesProperty {
    private byte[] nextTableIds;

    public byte[] getNextTableIds() {
        return nextTableIds;
    }

    @Override
    protected void readBody(ByteBuffer bb, int bodyLength) {
        nextTableIds = new byte[bodyLength];
        bb.get(nextTableIds);
    }
}
