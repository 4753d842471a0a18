// Stand-in for org.openflow.protocol.openflow_1_3.hello.OFHelloElementType (OpenFlow 1.3 openflowj
// fork, not on Maven Central): the ofp_hello_elem_type values of OpenFlow 1.3; VERSION_BITMAP is 1.
package org.openflow.protocol.openflow_1_3.hello;

public enum OFHelloElementType {
    VERSION_BITMAP
}
