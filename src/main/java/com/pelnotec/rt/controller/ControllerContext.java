/*
 * Runs the OpenFlow listener on a Netty boss group that accepts connections and a worker group
 * that carries their traffic. Each accepted channel is handed to a new NettySwitchConnection,
 * which reaches back through this context. The switch factory methods pass every switch the same
 * settings and this context. Switches enter the datapath map through addSwitch and leave through
 * removeSwitch, and all share one timer for keep-alive tasks. start must run before stop, and
 * after stop the timer cannot take new tasks.
 */
package com.pelnotec.rt.controller;

import com.pelnotec.rt.controller.netty.NettySwitchConnection;
import com.pelnotec.rt.flow.model.OpenFlowVersion;
import com.pelnotec.rt.openflow.AbstractSwitch;
import com.pelnotec.rt.openflow.OpenFlow10Switch;
import com.pelnotec.rt.openflow.OpenFlow13Switch;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The OpenFlow controller: listens for switches on TCP, makes a switch object for each
 * connection, keeps the connected switches by datapath id and runs their keep-alive timer.
 * Each accepted connection starts as OpenFlow 1.3, which falls back to 1.0 when the switch's
 * HELLO asks for it.
 */
public class ControllerContext {

    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.controller");

    /**
     * A concurrent map lets switches be added and removed while getSwitch runs on other threads.
     */
    private final Map<Long, AbstractSwitch> switches = new ConcurrentHashMap<Long, AbstractSwitch>();
    /**
     * A daemon timer, so pending keep-alive tasks never keep the JVM running.
     */
    private final Timer timer = new Timer("openflow-keepalive", true);
    // settings handed to every switch
    private final boolean packetIn;
    private final boolean needsInit;
    private final boolean needsFlush;
    private final int echoIntervalMs;
    private final int echoTimeoutMs;

    private EventLoopGroup boss;
    private EventLoopGroup worker;
    private Channel listener;

    /**
     * @param packetIn serve switches as L2 learning switches from their packet-ins
     * @param needsInit install the initial rules once a switch connects
     * @param needsFlush delete the switch's flows once it connects
     * @param echoIntervalMs keep-alive ECHO after this much silence (0 = none)
     * @param echoTimeoutMs disconnect when the ECHO gets no answer within this time
     */
    public ControllerContext(boolean packetIn, boolean needsInit, boolean needsFlush,
            int echoIntervalMs, int echoTimeoutMs) {
        this.packetIn = packetIn;
        this.needsInit = needsInit;
        this.needsFlush = needsFlush;
        this.echoIntervalMs = echoIntervalMs;
        this.echoTimeoutMs = echoTimeoutMs;
    }

    /**
     * Listen for switches.
     *
     * @param hostname address to bind, or null for all
     * @param port TCP port (6653 is OpenFlow's), 0 for any free one
     * @return the port bound, or -1 when binding failed
     */
    public int start(String hostname, int port) {
        // One boss thread is enough for accepting; the worker group takes Netty's default thread
        // count.
        boss = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
        worker = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
        ServerBootstrap b = new ServerBootstrap();
        b.group(boss, worker)
         .channel(NioServerSocketChannel.class)
         .childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel ch) {
                // The connection object is not kept here; a switch shows up in switches only when
                // addSwitch is called.
                new NettySwitchConnection(ControllerContext.this, OpenFlowVersion.openFlow13, ch);
            }
        });
        try {
            // sync blocks until the bind completes and throws if it failed, which the catch turns
            // into -1.
            listener = (hostname != null ? b.bind(hostname, port) : b.bind(port)).sync().channel();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "OF: cannot listen on port {0,number,#}: {1}", new Object[]{port, e.getMessage()});
            // Releases the event loop groups and the timer created for this attempt.
            stop();
            return -1;
        }
        // Reads the actual port, so a requested port of 0 reports the one the system chose.
        int bound = ((InetSocketAddress) listener.localAddress()).getPort();
        LOG.log(Level.INFO, "Listening, OpenFlow port {0,number,#}", bound);
        return bound;
    }

    /** Stop listening and close every switch connection. */
    public void stop() {
        // listener is null when the bind failed.
        if (listener != null) listener.close();
        worker.shutdownGracefully();
        boss.shutdownGracefully();
        // A cancelled Timer rejects further schedule calls with IllegalStateException.
        timer.cancel();
    }

    public OpenFlow10Switch getOpenFlow10Switch(boolean startConnecting) {
        return new OpenFlow10Switch(this, packetIn, needsInit, needsFlush, echoIntervalMs, echoTimeoutMs, startConnecting);
    }

    public OpenFlow13Switch getOpenFlow13Switch(boolean startConnecting) {
        return new OpenFlow13Switch(this, packetIn, needsInit, needsFlush, echoIntervalMs, echoTimeoutMs, startConnecting);
    }

    /** Called once a switch has connected and described itself. */
    public void addSwitch(AbstractSwitch sw) {
        // A second switch with the same datapath id replaces the first.
        switches.put(sw.getDatapathId(), sw);
    }

    public void removeSwitch(AbstractSwitch sw) {
        // Removes only if the id still maps to this object, so a stale switch closing after a
        // reconnect does not evict the new one.
        switches.remove(sw.getDatapathId(), sw);
    }

    /** The connected switch with this datapath id, or null. */
    public AbstractSwitch getSwitch(long datapathId) {
        return switches.get(datapathId);
    }

    public void schedule(TimerTask task, long delayMs) {
        // All tasks run one at a time on the timer's single thread, so a slow task delays the
        // others.
        timer.schedule(task, delayMs);
    }
}
