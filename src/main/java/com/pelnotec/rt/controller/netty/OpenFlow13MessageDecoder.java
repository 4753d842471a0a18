/*
 * Turns inbound bytes into OpenFlow 1.3 messages with the factory instance from
 * BasicFactory.getInstance(), consuming only the bytes the factory parsed and leaving any rest for
 * the next call.
 */
package com.pelnotec.rt.controller.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.ByteBuffer;
import java.util.List;

import org.openflow.protocol.openflow_1_3.OFMessage;
import org.openflow.protocol.openflow_1_3.factory.BasicFactory;

public class OpenFlow13MessageDecoder extends ByteToMessageDecoder {

    private BasicFactory factory = BasicFactory.getInstance();
    
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if(in.isReadable()) {
            try {
                // Parsing works on an NIO view whose position is separate from the reader index.
                // The position change gives the count of bytes to skip on the ByteBuf.
                ByteBuffer bb = in.nioBuffer();
                int pos = bb.position();
                List<OFMessage> decode = factory.parseMessages(bb);
                int bytesRead = bb.position() - pos;
                in.skipBytes(bytesRead);
                out.addAll(decode);
            } catch (UnsupportedOperationException e) {
                // The exception is passed on to the handler's exceptionCaught rather than thrown,
                // and the input is left unconsumed.
                ctx.fireExceptionCaught(e);
            }
        }
    }
    
}
