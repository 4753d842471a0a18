/*
 * Routes decoded OpenFlow 1.3 messages, pipeline exceptions and channel shutdown to the
 * OpenFlow13Switch given at construction.
 */
package com.pelnotec.rt.controller.netty;

import com.pelnotec.rt.openflow.OpenFlow13Switch;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.openflow.protocol.openflow_1_3.OFMessage;

public class OpenFlow13MessageHandler extends SimpleChannelInboundHandler<OFMessage> {
    
    private OpenFlow13Switch controller;

    public OpenFlow13MessageHandler(OpenFlow13Switch controller) {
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
        // switch object always sees the disconnect.
        controller.disconnect();
    }
    
    
}
