// Stand-in for org.openflow.protocol.openflow_1_3.OFHello (OpenFlow 1.3 openflowj fork, not on
// Maven Central): HELLO with its list of hello elements; elements other than the version bitmap
// are skipped when read.
package org.openflow.protocol.openflow_1_3;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.openflow.protocol.openflow_1_3.hello.OFHelloElement;
import org.openflow.protocol.openflow_1_3.hello.OFHelloElementVersionBitmap;

public class OFHello extends OFMessage {
    private List<OFHelloElement> helloElements = new ArrayList<OFHelloElement>();

    public OFHello() {
        super(OFType.HELLO);
    }

    public List<OFHelloElement> getHelloElements() {
        return helloElements;
    }

    public void setHelloElements(List<OFHelloElement> helloElements) {
        this.helloElements = helloElements;
    }

    @Override
    public void readFrom(ByteBuffer bb) {
        super.readFrom(bb);
        while (bb.remaining() >= 4) {
            int start = bb.position();
            int elementType = bb.getShort() & 0xffff;
            int elementLength = bb.getShort() & 0xffff;
            if (elementLength < 4) break;
            if (elementType == 1) {
                OFHelloElementVersionBitmap bitmap = new OFHelloElementVersionBitmap();
                bitmap.readFrom(bb, elementLength);
                helloElements.add(bitmap);
            }
            bb.position(Math.min(bb.limit(), start + padded(elementLength)));
        }
    }

    @Override
    public void writeTo(ByteBuffer bb) {
        super.writeTo(bb);
        for (OFHelloElement element : helloElements) element.writeTo(bb);
    }
}
