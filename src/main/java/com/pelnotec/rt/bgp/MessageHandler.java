/*
 * Sits at the end of the pipeline, one instance per connection, and passes every connection event
 * to the Peer found when the connection opened. Decoding errors are mapped to NOTIFICATION codes
 * before the session is told to fail. A refused connection gets only its NOTIFICATION and close,
 * because every later callback checks for a peer first.
 */
package com.pelnotec.rt.bgp;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.TooLongFrameException;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Joins a connection to the session of the neighbour it comes from (BgpServer.getOrCreateSession)
 * and hands that session what arrives: messages, idle ticks (timers), protocol errors and the
 * close. A connection from an address no neighbour was added for is refused with a NOTIFICATION
 * (Cease, connection rejected).
 */
final class MessageHandler extends SimpleChannelInboundHandler<BgpMessage> {

    private final static Logger LOG = Logger.getLogger("com.pelnotec.rt.bgp");

    /**
     * Set once in channelActive. It stays null for a refused connection, so the other callbacks
     * ignore messages, ticks and closes.
     */
    private Peer peer;

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        InetSocketAddress remote = (InetSocketAddress)ctx.channel().remoteAddress();
        InetSocketAddress local = (InetSocketAddress)ctx.channel().localAddress();
        // The lookup uses the remote IP address only; the remote port plays no part.
        peer = BgpServer.getOrCreateSession(remote.getAddress(), local);
        if(peer == null) {
            if(LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, "BGP: connection refused, no neighbor {0}", remote.getAddress());
            }
            // Cease subcode 5 is Connection Rejected; the close waits until the write has
            // completed.
            ctx.writeAndFlush(new BgpMessage.Notification(BgpMessage.Notification.CEASE, 5, null))
                .addListener(ChannelFutureListener.CLOSE);
            return;
        }
        // The session receives the decoder so it can set the agreed UPDATE options once the OPEN
        // exchange is done.
        peer.connected(ctx.channel(), ctx.pipeline().get(MessageDecoder.class));
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, BgpMessage msg) {
        if(peer != null) peer.receive(ctx.channel(), msg);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Idle events drive the hold and keepalive timers in Peer.tick; other user events are
        // dropped.
        if(evt instanceof IdleStateEvent && peer != null) peer.tick(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        if(peer != null) peer.disconnected(ctx.channel());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Netty may wrap the real decoding error in a DecoderException. Unwrapping it lets the
        // checks below see the original type.
        Throwable error = cause instanceof DecoderException && cause.getCause() != null ? cause.getCause() : cause;
        if(LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "BGP: " + ctx.channel().remoteAddress(), error);
        }
        if(peer == null) {
            ctx.close();
        } else if(error instanceof MessageDecoder.ProtocolError e) {
            peer.fail(ctx.channel(), e.code, e.subcode, null);
        } else if(error instanceof TooLongFrameException || error instanceof DecoderException) {
            // framing: the length field is out of range
            peer.fail(ctx.channel(), BgpMessage.Notification.HEADER_ERROR, 2, null);
        } else {
            // Errors that do not come from decoding close the connection without a NOTIFICATION;
            // channelInactive then tells the session.
            ctx.close();
        }
    }
}
