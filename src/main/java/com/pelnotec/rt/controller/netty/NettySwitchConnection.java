/*
 * Connects one Netty socket channel to an OpenFlow switch object by putting a version-specific
 * decoder, message handler and encoder into the channel pipeline under fixed names. The
 * constructor picks the codec set from the version the peer reported, then calls onConnectRequest.
 * Later, setOpenFlow10 or setOpenFlow13 swaps all three pipeline entries in place by name when the
 * chosen version differs from the reported one, then calls onConnected. Outgoing messages of both
 * protocol versions share one write path, which reports write failures to whichever switch object
 * the handler field holds at that moment.
 */
package com.pelnotec.rt.controller.netty;

import com.pelnotec.rt.controller.ControllerContext;
import com.pelnotec.rt.flow.model.OpenFlowVersion;
import com.pelnotec.rt.openflow.AbstractSwitch;
import com.pelnotec.rt.openflow.OpenFlow10Switch;
import com.pelnotec.rt.openflow.OpenFlow13Switch;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.SocketChannel;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openflow.protocol.OFMessage;

public class NettySwitchConnection implements com.pelnotec.rt.openflow.SwitchConnection {
    /**
     * The constructor adds the pipeline entries under these names and the setOpenFlow methods find
     * them with replace, so both must use the same names.
     */
    private final static String MESSAGE_DECODER_NAME = "messageDecoder";
    private final static String MESSAGE_ENCODER_NAME = "messageEncoder";
    private final static String MESSAGE_HANDLER_NAME = "messageHandler";
    private static final Logger LOGGER = Logger.getLogger("com.pelnotec.rt.controller.netty");

    private ControllerContext controllerFactory;
    private SocketChannel channel;
    /**
     * Replaced by setOpenFlow10/setOpenFlow13 when the version changes, so write errors and
     * onConnected calls go to the switch object for the current version.
     */
    private AbstractSwitch handler;
    private OpenFlowVersion version;

    public NettySwitchConnection(ControllerContext controllerFactory, OpenFlowVersion reportedVersion, SocketChannel channel) {
        this.controllerFactory = controllerFactory;
        this.channel = channel;
        ChannelPipeline pipeline = channel.pipeline();
        // Entries are added in the order decoder, handler, encoder. Inbound bytes are decoded
        // before the handler sees them, and channel writes start at the pipeline tail, so they
        // reach the encoder.
        switch (reportedVersion) {
            case openFlow10: {
                 OpenFlow10Switch sw = controllerFactory.getOpenFlow10Switch(false);
                 handler = sw;
                 pipeline.addLast(MESSAGE_DECODER_NAME,new OpenFlow10MessageDecoder());
                 pipeline.addLast(MESSAGE_HANDLER_NAME, new OpenFlow10MessageHandler(sw));
                 pipeline.addLast(MESSAGE_ENCODER_NAME, new OpenFlow10MessageEncoder());
            }
            break;
            case openFlow13: {
                OpenFlow13Switch sw = controllerFactory.getOpenFlow13Switch(false);
                handler = sw;
                pipeline.addLast(MESSAGE_DECODER_NAME,new OpenFlow13MessageDecoder());
                pipeline.addLast(MESSAGE_HANDLER_NAME, new OpenFlow13MessageHandler(sw));
                pipeline.addLast(MESSAGE_ENCODER_NAME, new OpenFlow13MessageEncoder());
            }
            break;
            // For any other version the constructor logs and returns before setting version or
            // calling onConnectRequest.
            default:
                LOGGER.log(Level.SEVERE,"OF: cannot initialize controller with version {0}", reportedVersion.getLabel());
                return;
        }
        // Recorded so the setOpenFlow methods can skip rebuilding the pipeline when the chosen
        // version matches the reported one.
        this.version = reportedVersion;
        handler.onConnectRequest(this);
    }
    
    @Override
    public void send(OFMessage message) {
        write(message);
    }
    
    @Override
    public void send(org.openflow.protocol.openflow_1_3.OFMessage message) {
        write(message);
    }

    /**
     * Takes Object so both send overloads can use it; the encoder in the pipeline whose message
     * type matches does the serialization.
     */
    private void write(Object message) {
        // Make sure we get any write exceptions passed to the handler
        ChannelPromise promise = channel.newPromise();
        // Runs when the write finishes; a non-null cause means the write failed. Because handler
        // is read at that time, a failure after a version switch goes to the new switch object.
        promise.addListener(new ChannelFutureListener() {
            
            public void onWriteComplete(ChannelFuture f) {
                if (f.cause() != null ) handler.onError(f.cause());
            }
            
            @Override
            public void operationComplete(ChannelFuture arg0) throws Exception {
                onWriteComplete(arg0);
            }
        });
        channel.writeAndFlush(message, promise);
    }
    
    @Override
    public void close() {
        // Pending writes are flushed before the channel is disconnected and closed.
        channel.flush();
        stop();
    }

    @Override
    public void stop() {
        channel.disconnect();
        channel.close();
    }
    
    @Override
    public InetAddress getAddress() {
        // For a SocketChannel, remoteAddress returns an InetSocketAddress, so the host and port
        // come straight from it.
        return channel.remoteAddress().getAddress();
    }
    
    @Override
    public int getPort() {
        return channel.remoteAddress().getPort();
    }

    @Override
    public void setOpenFlow10() {
        // The pipeline is rebuilt only when the connection was set up for another version. The
        // switch object is fetched with true, and replace keeps each entry at the same pipeline
        // position under the same name. onConnected runs in both cases.
        if (version != OpenFlowVersion.openFlow10) {
            ChannelPipeline pipeline = channel.pipeline();
            OpenFlow10Switch sw = controllerFactory.getOpenFlow10Switch(true);
            handler = sw;
            pipeline.replace(MESSAGE_DECODER_NAME, MESSAGE_DECODER_NAME,new OpenFlow10MessageDecoder());
            pipeline.replace(MESSAGE_HANDLER_NAME, MESSAGE_HANDLER_NAME, new OpenFlow10MessageHandler(sw));
            pipeline.replace(MESSAGE_ENCODER_NAME, MESSAGE_ENCODER_NAME, new OpenFlow10MessageEncoder());
        } 
        handler.onConnected(this, OpenFlowVersion.openFlow10.getCode());
        
    }
    
    @Override
    public void setOpenFlow13() {
        // Mirrors setOpenFlow10 for version 1.3: the three entries are swapped by name only on a
        // version change, and onConnected always follows.
        if (version != OpenFlowVersion.openFlow13) {                                                                        
            ChannelPipeline pipeline = channel.pipeline();
            OpenFlow13Switch sw = controllerFactory.getOpenFlow13Switch(true);
            handler = sw;
            pipeline.replace(MESSAGE_DECODER_NAME, MESSAGE_DECODER_NAME,new OpenFlow13MessageDecoder());
            pipeline.replace(MESSAGE_HANDLER_NAME, MESSAGE_HANDLER_NAME, new OpenFlow13MessageHandler(sw));
            pipeline.replace(MESSAGE_ENCODER_NAME, MESSAGE_ENCODER_NAME, new OpenFlow13MessageEncoder());
        } 
        handler.onConnected(this, OpenFlowVersion.openFlow13.getCode());
    }

}
