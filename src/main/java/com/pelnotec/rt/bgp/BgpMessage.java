/*
 * Gives each message type one body format, so the encoder can frame every message the same way: a
 * subclass reports its type code and writes only its body. Keepalive has an empty body.
 * Notification is built either from fields to send or from the body bytes left in a received
 * buffer.
 */
package com.pelnotec.rt.bgp;

import io.netty.buffer.ByteBuf;

/**
 * A BGP message (RFC 4271 section 4): the 19-byte header (16-byte marker, 2-byte length, 1-byte
 * type) is written by MessageEncoder and read by MessageDecoder; a subclass gives the type and
 * writes the body.
 */
abstract class BgpMessage {

    static final int HEADER_LENGTH = 19;
    static final int MARKER_LENGTH = 16;
    /**
     * Upper bound on the whole message, header included; MessageDecoder refuses a larger length
     * field.
     */
    static final int MAX_LENGTH = 4096;

    static final int TYPE_KEEPALIVE = 4;

    abstract int getType();

    abstract void writeTo(ByteBuf buf);

    /**
     * KEEPALIVE: the header alone.
     */
    static final class Keepalive extends BgpMessage {
        @Override
        int getType() { return TYPE_KEEPALIVE; }

        @Override
        void writeTo(ByteBuf buf) { }

        @Override
        public String toString() { return "KEEPALIVE"; }
    }

    /**
     * NOTIFICATION: error code, subcode and data; the connection is closed after it is sent.
     */
    static final class Notification extends BgpMessage {
        // error codes (RFC 4271 section 4.5)
        static final int HEADER_ERROR = 1;
        static final int OPEN_ERROR = 2;
        static final int UPDATE_ERROR = 3;
        static final int HOLD_TIMER_EXPIRED = 4;
        static final int FSM_ERROR = 5;
        static final int CEASE = 6;

        final int code;
        final int subcode;
        final byte[] data;

        Notification(int code, int subcode, byte[] data) {
            this.code = code;
            this.subcode = subcode;
            // A null data array becomes an empty one, so writeTo can always write it and a
            // NOTIFICATION without data is 21 bytes long.
            this.data = data != null ? data : new byte[0];
        }

        /**
         * Expects the reader just past the header. Everything still readable after code and
         * subcode becomes data, which relies on the decoder having checked that the frame holds
         * exactly one message.
         */
        Notification(ByteBuf buf) {
            code = buf.readUnsignedByte();
            subcode = buf.readUnsignedByte();
            data = new byte[buf.readableBytes()];
            buf.readBytes(data);
        }

        @Override
        int getType() { return BgpServer.TYPE_NOTIFICATION; }

        @Override
        void writeTo(ByteBuf buf) {
            buf.writeByte(code);
            buf.writeByte(subcode);
            buf.writeBytes(data);
        }

        @Override
        public String toString() { return "NOTIFICATION: code=" + code + ", subcode=" + subcode; }
    }
}
