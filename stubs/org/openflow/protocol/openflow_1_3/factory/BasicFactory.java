// Stand-in for org.openflow.protocol.openflow_1_3.factory.BasicFactory (OpenFlow 1.3 openflowj
// fork, not on Maven Central): splits a byte stream into OpenFlow messages.
package org.openflow.protocol.openflow_1_3.factory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.openflow.protocol.openflow_1_3.OFError;
import org.openflow.protocol.openflow_1_3.OFFeaturesReply;
import org.openflow.protocol.openflow_1_3.OFFlowRemoved;
import org.openflow.protocol.openflow_1_3.OFHello;
import org.openflow.protocol.openflow_1_3.OFMessage;
import org.openflow.protocol.openflow_1_3.OFPacketIn;
import org.openflow.protocol.openflow_1_3.OFPortStatus;
import org.openflow.protocol.openflow_1_3.OFStatisticsReply;
import org.openflow.protocol.openflow_1_3.OFType;

public class BasicFactory {
    private static final BasicFactory INSTANCE = new BasicFactory();

    public static BasicFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Reads every whole message in the buffer and leaves its position after the last one; a
     * partial message stays unread. Messages the controller only sends or only sees by type
     * (ECHO, BARRIER_REPLY ...) come back as a plain OFMessage holding the header.
     *
     * @throws UnsupportedOperationException for a length below the header size or a type
     *         OpenFlow 1.3 does not define
     */
    public List<OFMessage> parseMessages(ByteBuffer data) {
        List<OFMessage> messages = new ArrayList<OFMessage>();
        while (data.remaining() >= OFMessage.MINIMUM_LENGTH) {
            int start = data.position();
            int type = data.get(start + 1) & 0xff;
            int length = data.getShort(start + 2) & 0xffff;
            if (length < OFMessage.MINIMUM_LENGTH || type >= OFType.values().length)
                throw new UnsupportedOperationException("bad OpenFlow header: type " + type + ", length " + length);
            if (data.remaining() < length) break;
            OFMessage message = newMessage(OFType.values()[type]);
            ByteBuffer body = data.slice();
            body.limit(length);
            message.readFrom(body);
            data.position(start + length);
            messages.add(message);
        }
        return messages;
    }

    private static OFMessage newMessage(OFType type) {
        switch (type) {
        case HELLO: return new OFHello();
        case ERROR: return new OFError();
        case FEATURES_REPLY: return new OFFeaturesReply();
        case PACKET_IN: return new OFPacketIn();
        case FLOW_REMOVED: return new OFFlowRemoved();
        case PORT_STATUS: return new OFPortStatus();
        case STATS_REPLY: return new OFStatisticsReply();
        default: return new OFMessage(type);
        }
    }
}
