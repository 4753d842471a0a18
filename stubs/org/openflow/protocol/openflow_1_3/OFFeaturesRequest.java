// Stand-in for org.openflow.protocol.openflow_1_3.OFFeaturesRequest (OpenFlow 1.3 openflowj fork, not on
// Maven Central): FEATURES_REQUEST, a bare ofp_header in OpenFlow 1.3.
package org.openflow.protocol.openflow_1_3;

public class OFFeaturesRequest extends OFMessage {
    public OFFeaturesRequest() {
        super(OFType.FEATURES_REQUEST);
    }
}
