package com.pelnotec.rt.controller.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.ByteBuffer;

public class OpenFlow10MessageEncoder extends MessageToByteEncoder<org.openflow.protocol.OFMessage>{

    @Override
    protected void encode(ChannelHandlerContext ctx, org.openflow.protocol.OFMessage msg, ByteBuf out) throws Exception {
        // The length field must hold the full encoded size before the message is written, so the
        // message is written once to size it.
        ByteBuffer sized = ByteBuffer.allocate(0xffff);
        msg.writeTo(sized);
        msg.setLengthU(sized.position());
        int length = msg.getLengthU();
        out.ensureWritable(length);
        // writeTo fills an NIO view, which leaves the writer index alone, so the index is moved on
        // by the length afterwards.
        msg.writeTo(out.nioBuffer(out.writerIndex(), length));
        out.writerIndex(out.writerIndex() + length);        
    }
    
}
