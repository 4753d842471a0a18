/*
 * Encodes OpenFlow 1.3 messages straight into the output ByteBuf, sized by the message's own
 * length field.
 */
package com.pelnotec.rt.controller.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.openflow.protocol.openflow_1_3.OFMessage;

public class OpenFlow13MessageEncoder extends MessageToByteEncoder<OFMessage>{

    @Override
    protected void encode(ChannelHandlerContext ctx, OFMessage msg, ByteBuf out) throws Exception {
        // Sets the length field before it is read. The message is written through an NIO view,
        // which does not move the writer index, so the index is advanced by hand.
        msg.computeLength();
        int length = msg.getLengthU();
        out.ensureWritable(length);
        msg.writeTo(out.nioBuffer(out.writerIndex(), length));
        out.writerIndex(out.writerIndex() + length);        
    }
    
}
