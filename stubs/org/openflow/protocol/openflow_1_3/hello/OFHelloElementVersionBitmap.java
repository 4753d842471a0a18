// Stand-in for org.openflow.protocol.openflow_1_3.hello.OFHelloElementVersionBitmap (OpenFlow 1.3
// openflowj fork, not on Maven Central): OFPHET_VERSIONBITMAP, 32-bit words where bit n of word 0
// stands for wire version n.
package org.openflow.protocol.openflow_1_3.hello;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.openflow.protocol.openflow_1_3.OFMessage;

public class OFHelloElementVersionBitmap extends OFHelloElement {
    private List<Integer> bitmaps = new ArrayList<Integer>();

    @Override
    public OFHelloElementType getType() {
        return OFHelloElementType.VERSION_BITMAP;
    }

    public List<Integer> getBitmaps() {
        return bitmaps;
    }

    public void setBitmaps(List<Integer> bitmaps) {
        this.bitmaps = bitmaps;
    }

    /** Reads the words of an element whose 4-byte type and length are already read. */
    public void readFrom(ByteBuffer bb, int length) {
        for (int i = 4; i + 4 <= length; i += 4) bitmaps.add(bb.getInt());
    }

    @Override
    public void writeTo(ByteBuffer bb) {
        int length = 4 + 4 * bitmaps.size();
        bb.putShort((short) 1).putShort((short) length);
        for (int bitmap : bitmaps) bb.putInt(bitmap);
        bb.put(new byte[OFMessage.padded(length) - length]);
    }
}
