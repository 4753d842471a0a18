package com.pelnotec.rt.controller.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class OpenFlow10MessageEncoder extends MessageToByteEncoder<org.openflow.protocol.openflow_1_0.OFMessage>{

    @Override
    protected void encode(ChannelHandlerContext ctx, org.openflow.protocol.openflow_1_0.OFMessage msg, ByteBuf out) throws Exception {
        // computeLength must run first so that getLengthU returns the full encoded size of the
        // message.
        msg.computeLength();
        int length = msg.getLengthU();
        out.ensureWritable(length);
        // writeTo fills an NIO view, which leaves the writer index alone, so the index is moved on
        // by the length afterwards.
        msg.writeTo(out.nioBuffer(out.writerIndex(), length));
        out.writerIndex(out.writerIndex() + length);        
    }
    
}
