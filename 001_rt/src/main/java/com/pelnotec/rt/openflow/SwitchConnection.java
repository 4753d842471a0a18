package com.pelnotec.rt.openflow;

import java.net.InetAddress;

import org.openflow.protocol.openflow_1_0.OFMessage;

public interface SwitchConnection {

    void sendMessage(OFMessage msg);
    /**
     * Overload for openflow_1_3 messages; the line above takes openflow_1_0 messages.
     */
    void sendMessage(org.openflow.protocol.openflow_1_3.OFMessage msg);
    void start();
    void stop();

    InetAddress getAddress2();

    int getPort2();
    
    void disconnect();
    void reconnect();
    
}
