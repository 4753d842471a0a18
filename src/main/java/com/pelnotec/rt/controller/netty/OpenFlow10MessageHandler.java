/*
 * Routes decoded OpenFlow 1.0 messages, pipeline exceptions and channel shutdown to the
 * OpenFlow10Switch given at construction.
 */
package com.pelnotec.rt.controller.netty;

import com.pelnotec.rt.openflow.OpenFlow10Switch;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.openflow.protocol.OFMessage;

public class OpenFlow10MessageHandler extends SimpleChannelInboundHandler<OFMessage> {
    
    private OpenFlow10Switch controller;

    public OpenFlow10MessageHandler(OpenFlow10Switch controller) {
        this.controller = controller;
    }
    
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, OFMessage msg) throws Exception {
        controller.handleMessage(msg);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Gets exceptions fired further up the pipeline, such as the UnsupportedOperationException
        // the decoder passes on.
        controller.onError(cause);
    }
    
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Fires when the channel goes inactive, whether closed by stop() or by the peer, so the
        // switch object always learns of the disconnect.
        controller.disconnect();
    }
    
    
}
