// Stand-in for org.openflow.protocol.openflow_1_3.OFMatchField (OpenFlow 1.3 openflowj fork, not
// on Maven Central): an OXM field of a flow match, exact or masked.
package org.openflow.protocol.openflow_1_3;

public class OFMatchField extends OFOXMField {

    public OFMatchField(OFOXMFieldType type, Object value) {
        super(type, value, null);
    }

    public OFMatchField(OFOXMFieldType type, Object value, Object mask) {
        super(type, value, mask);
    }
}
