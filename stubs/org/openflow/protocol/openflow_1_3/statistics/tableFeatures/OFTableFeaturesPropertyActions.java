// Stand-in for org.openflow.protocol.openflow_1_3.statistics.tableFeatures.OFTableFeaturesPropertyActions
// (OpenFlow 1.3 openflowj fork, not on Maven Central): the (write or apply) action ids a table
// supports, each type and length; unlisted (experimenter) ids are skipped.
package org.openflow.protocol.openflow_1_3.statistics.tableFeatures;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.openflow.protocol.openflow_1_3.action.OFAction;
import org.openflow.protocol.openflow_1_3.action.OFActionType;

public class OFTableFeaturesPropertyActions extends OFTableFeaturesProperty {
    private final List<OFAction> actions = new ArrayList<OFAction>();

    public List<OFAction> getActions() {
        return actions;
    }

    @Override
    protected void readBody(ByteBuffer bb, int bodyLength) {
        int end = bb.position() + bodyLength;
        while (bb.position() + 4 <= end) {
            int start = bb.position();
            OFActionType type = OFActionType.fromCode(bb.getShort() & 0xffff);
            int length = bb.getShort() & 0xffff;
            if (type != null) actions.add(new OFAction(type));
            bb.position(start + Math.max(length, 4));
        }
    }
}
