// Stand-in for org.openflow.protocol.openflow_1_3.statistics.OFStatistics (OpenFlow 1.3 openflowj
// fork, not on Maven Central): one entry of a multipart reply body.
package org.openflow.protocol.openflow_1_3.statistics;

import java.nio.ByteBuffer;

public abstract class OFStatistics {

    /** Reads one entry, leaving the buffer after it. */
    public abstract void readFrom(ByteBuffer bb);
}
