// Stand-in for org.openflow.protocol.openflow_1_3.hello.OFHelloElement (OpenFlow 1.3 openflowj
// fork, not on Maven Central): one HELLO element (type, length, body, padded to 8 bytes).
package org.openflow.protocol.openflow_1_3.hello;

import java.nio.ByteBuffer;

public abstract class OFHelloElement {

    public abstract OFHelloElementType getType();

    /** Writes type, length and body, then pads to 8 bytes. */
    public abstract void writeTo(ByteBuffer bb);
}
