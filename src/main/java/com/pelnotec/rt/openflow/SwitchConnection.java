/*
 * Contract for one switch connection: it sends OpenFlow 1.0 or 1.3 messages, closes or stops,
 * gives its peer address and port, and selects the protocol version.
 */
package com.pelnotec.rt.openflow;

import java.net.InetAddress;

import org.openflow.protocol.OFMessage;

public interface SwitchConnection {

    void send(OFMessage msg);
    void send(org.openflow.protocol.openflow_1_3.OFMessage msg);
    void close();
    void stop();

    InetAddress getAddress();

    int getPort();
    
    void setOpenFlow10();
    void setOpenFlow13();
    
}
