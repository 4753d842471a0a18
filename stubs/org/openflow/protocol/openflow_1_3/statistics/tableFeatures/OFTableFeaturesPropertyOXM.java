// Stand-in for org.openflow.protocol.openflow_1_3.statistics.tableFeatures.OFTableFeaturesPropertyOXM
// (OpenFlow 1.3 openflowj fork, not on Maven Central): the OXM ids (32-bit headers; hasmask set
// when a field can be masked) of a match, wildcards or set-field property; fields not in
// OFOXMFieldType are skipped.
package org.openflow.protocol.openflow_1_3.statistics.tableFeatures;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.openflow.protocol.openflow_1_3.OFOXMField;

public class OFTableFeaturesPropertyOXM extends OFTableFeaturesProperty {
    private final List<OFOXMField> fields = new ArrayList<OFOXMField>();

    public List<OFOXMField> getOXMFields() {
        return fields;
    }

    @Override
    protected void readBody(ByteBuffer bb, int bodyLength) {
        for (int i = 0; i + 4 <= bodyLength; i += 4) {
            OFOXMField id = OFOXMField.read(bb, false);
            if (id != null) fields.add(id);
        }
    }
}
