/*
 * Pairs an output port with a maximum packet length, both of caller-chosen types, and only stores
 * and returns the two values.
 */
package com.pelnotec.rt.flow.util;

/**
 * An output port with the maximum length of packet sent when the port is the controller.
 */
public class PortSpec<P, L> {
    private final P port;
    private final L maxLength;

    public PortSpec(P port, L maxLength) {
        this.port = port;
        this.maxLength = maxLength;
    }

    public P getPort() {
        return port;
    }

    public L getMaxLength() {
        return maxLength;
    }
}
