/*
 * Checks the common header of a single framed message and builds the typed message object from the
 * body. Every malformed input becomes a ProtocolError carrying the NOTIFICATION code and subcode
 * to answer with. The four flags are set by the session when it accepts the neighbour's OPEN and
 * are read here for each later UPDATE.
 */
package com.pelnotec.rt.bgp;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.io.IOException;
import java.util.List;

/**
 * Turns one framed BGP message (the framer before it delivers exactly one) into an OpenMessage,
 * UpdateMessage, BgpMessage.Keepalive or BgpMessage.Notification. How an UPDATE is read depends on
 * what the OPEN exchange agreed, which MessageHandler sets here once the session opens.
 */
final class MessageDecoder extends MessageToMessageDecoder<ByteBuf> {

    /**
     * Volatile so that values written by the session are seen by the next decode without any
     * locking.
     */
    volatile boolean fourByteAs;
    volatile boolean extendedNextHop;
    volatile boolean addPathIpv4;
    volatile boolean addPathIpv6;

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
        // The framer delivers exactly one message, so the readable count must equal the header's
        // length field.
        int len = buf.readableBytes();
        // Subcode 2 is Bad Message Length; subcode 1, used for the marker, is Connection Not
        // Synchronized.
        if(len < BgpMessage.HEADER_LENGTH) throw new ProtocolError(BgpMessage.Notification.HEADER_ERROR, 2, "short message");
        for(int i = 0; i < BgpMessage.MARKER_LENGTH; i++) {
            if(buf.readByte() != (byte)0xff) throw new ProtocolError(BgpMessage.Notification.HEADER_ERROR, 1, "bad marker");
        }
        int length = buf.readUnsignedShort();
        // The frame must be exactly the announced size and no more than 4096 bytes. For example, a
        // length field of 23 on a 25-byte frame is refused.
        if(length != len || length > BgpMessage.MAX_LENGTH) throw new ProtocolError(BgpMessage.Notification.HEADER_ERROR, 2, "bad message length " + length);
        int type = buf.readUnsignedByte();
        switch(type) {
            case BgpServer.TYPE_OPEN:
                try {
                    out.add(new OpenMessage(buf));
                } catch(IOException | IndexOutOfBoundsException e) {
                    // Any failure while reading an OPEN, including reading past the body, is
                    // answered with OPEN error subcode 0.
                    throw new ProtocolError(BgpMessage.Notification.OPEN_ERROR, 0, "OPEN: " + e.getMessage());
                }
                break;
            case BgpServer.TYPE_UPDATE:
                try {
                    out.add(new UpdateMessage(buf, length, fourByteAs, extendedNextHop, extendedNextHop,
                            addPathIpv4, addPathIpv4, addPathIpv6, false));
                } catch(IOException | IndexOutOfBoundsException e) {
                    // Every failure while reading an UPDATE is answered with subcode 1, Malformed
                    // Attribute List.
                    throw new ProtocolError(BgpMessage.Notification.UPDATE_ERROR, 1, "UPDATE: " + e.getMessage());
                }
                break;
            case BgpMessage.TYPE_KEEPALIVE:
                out.add(new BgpMessage.Keepalive());
                break;
            case BgpServer.TYPE_NOTIFICATION:
                // A NOTIFICATION is never refused, since its constructor takes whatever bytes
                // remain.
                out.add(new BgpMessage.Notification(buf));
                break;
            default:
                // Subcode 3 is Bad Message Type.
                throw new ProtocolError(BgpMessage.Notification.HEADER_ERROR, 3, "bad message type " + type);
        }
    }

    /**
     * A message that breaks the protocol, with the NOTIFICATION error code and subcode that
     * answer it (RFC 4271 section 6).
     */
    static final class ProtocolError extends CorruptedFrameException {
        final int code;
        final int subcode;

        /**
         * No cause is set, so MessageHandler's unwrapping leaves the error as it is. Because
         * CorruptedFrameException is a DecoderException, Netty passes it on to exceptionCaught
         * without wrapping.
         */
        ProtocolError(int code, int subcode, String message) {
            super(message);
            this.code = code;
            this.subcode = subcode;
        }
    }
}
