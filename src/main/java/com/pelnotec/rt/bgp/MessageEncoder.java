/*
 * Frames each outgoing message. The header is written with a zero length, then the message writes
 * its body, and the real length is patched in once the size is known.
 */
package com.pelnotec.rt.bgp;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Writes a BgpMessage with its header: 16 marker bytes of all ones, the 2-byte length of the
 * whole message and the type, then the body.
 */
final class MessageEncoder extends MessageToByteEncoder<BgpMessage> {

    @Override
    protected void encode(ChannelHandlerContext ctx, BgpMessage msg, ByteBuf out) {
        int start = out.writerIndex();
        for(int i = 0; i < BgpMessage.MARKER_LENGTH; i++) out.writeByte(0xff);
        out.writeShort(0);
        out.writeByte(msg.getType());
        msg.writeTo(out);
        // Offset start + 16 is the length field, counted from the first marker byte. A KEEPALIVE
        // therefore gets 19, and a NOTIFICATION with two data bytes gets 23.
        out.setShort(start + BgpMessage.MARKER_LENGTH, out.writerIndex() - start);
    }
}
