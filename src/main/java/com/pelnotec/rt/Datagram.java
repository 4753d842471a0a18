/*
 * Immutable holder passed from header parsing to body decoding, so the body can be decoded from
 * bodyOffset without parsing the header again.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import java.net.InetAddress;

/**
 * The header of one received sFlow datagram, as SflowCounterDecoder.parseHeader read it: the
 * version, the agent address, where the rest of the datagram starts in the buffer, and the
 * address it was received from. decodeDatagram decodes the body from the same buffer.
 */
public final class Datagram {

    private final int version;
    private final AgentAddress agent;
    /**
     * Byte position in the receive buffer where the samples begin; it is meaningful only for the
     * buffer the header was read from.
     */
    private final int bodyOffset;
    private final InetAddress source;

    public Datagram(int version, AgentAddress agent, int bodyOffset, InetAddress source) {
        this.version = version;
        this.agent = agent;
        this.bodyOffset = bodyOffset;
        this.source = source;
    }

    public int getVersion() {
        return version;
    }

    public AgentAddress getAgent() {
        return agent;
    }

    public int getBodyOffset() {
        return bodyOffset;
    }

    public InetAddress getSource() {
        return source;
    }
}
