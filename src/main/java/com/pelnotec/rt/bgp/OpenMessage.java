/*
 * Represents a BGP OPEN message, both when parsed from a peer and when built locally for sending.
 * The buffer constructor reads the fixed header. It then walks the optional parameters and the
 * capabilities inside parameter type 2, setting feature flags and the optional host and domain
 * strings. Each nested length is checked against its enclosing end before use, and the reader
 * index is then moved to that end. writeTo emits the header followed by a capability block,
 * assembled in a separate buffer so its length byte can be written first. The same flag fields
 * drive parsing, writing and toString.
 */
package com.pelnotec.rt.bgp;

import com.pelnotec.rt.Records.IpV4Address;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

/**
 * BGP protocol OPEN message.
 *
 *
 */
class OpenMessage extends BgpMessage {

    /**
     * Optional parameter type whose value is a run of capabilities; the parser skips every other
     * parameter type.
     */
    public static final int PARAM_CAPABILITIES = 2;
    /**
     * Capability codes; the parser acts on AS4, multiprotocol, ADD-PATH, extended next hop and
     * FQDN, accepts route refresh without recording it, and skips the rest.
     */
    public static final int CAP_MULTIPROTOCOL = 1;
    public static final int CAP_ROUTE_REFRESH = 2;
    public static final int CAP_OUTBOUND_ROUTE_FILTER = 3;
    public static final int CAP_ENHANCED_ROUTE_REFRESH = 4;
    public static final int CAP_EXTENDED_NEXTHOP = 5;
    public static final int CAP_BGPSEC = 7;
    public static final int CAP_GRACEFUL_RESTART = 64;
    public static final int CAP_AS4 = 65;
    public static final int CAP_LONG_LIVED_GRACEFUL_RESTART = 67;
    public static final int CAP_ROUTE_REFRESH_CISCO = 68;
    public static final int CAP_ADD_PATH = 69;
    public static final int CAP_FQDN = 73;

    /**
     * Written into the 2-byte AS field when asNumber exceeds 65535; the real number travels only
     * in the AS4 capability.
     */
    public static final int AS_TRANS = 23456;

    /**
     * Address family identifiers matched in multiprotocol, ADD-PATH and extended next hop
     * capabilities.
     */
    public static final int AFI_IPV4 = 1;
    public static final int AFI_IPV6 = 2;

    short version;
    /**
     * Holds the 2-byte header value, replaced by the AS4 capability value when the peer sends one;
     * that value is read with readInt into a signed int.
     */
    int asNumber;
    int holdTime;
    IpV4Address routerId;
    /**
     * Set by parsing an AS4 capability of at least 4 bytes; when writing, it adds the AS4
     * capability carrying asNumber.
     */
    boolean fourByteAs;
    /**
     * IPv6 unicast support, taken from a multiprotocol capability with AFI 2 and the unicast SAFI.
     */
    boolean ipv6;
    /**
     * Support for IPv4 unicast routes with IPv6 next hops.
     */
    boolean extendedNextHop;
    /**
     * ADD-PATH receive/send flags per address family, from mode bits 0x01 and 0x02.
     */
    boolean multipathRecv4;
    boolean multipathSend4;
    boolean multipathRecv6;
    boolean multipathSend6;
    /**
     * Flowspec support for IPv4 and IPv6, each from its own multiprotocol capability.
     */
    boolean flowspec;
    boolean flowspec6;
    /**
     * Host and domain names from the FQDN capability; null unless a non-empty value was fully
     * present.
     */
    String host;
    String domain;

    /**
     * Builds an outgoing OPEN; host and domain stay null, and writeTo never sends them.
     */
    OpenMessage(short version,int asNumber,IpV4Address routerId,int holdTime,boolean fourByteAs,boolean ipv6, boolean extendedNextHop,boolean multipathRecv4,boolean multipathSend4, boolean multipathRecv6,boolean multipathSend6,boolean flowspec,boolean flowspec6) {
        this.version = version;
        this.asNumber = asNumber;
        this.holdTime = holdTime;
        this.routerId = routerId;
        this.fourByteAs = fourByteAs;
        this.ipv6 = ipv6;
        this.extendedNextHop = extendedNextHop;
        this.multipathRecv4 = multipathRecv4;
        this.multipathSend4 = multipathSend4;
        this.multipathRecv6 = multipathRecv6;
        this.multipathSend6 = multipathSend6;
        this.flowspec = flowspec;
        this.flowspec6 = flowspec6;
    }
    
    /**
     * Reads from the current reader index: version (1 byte), AS (2), hold time (2), router id (4),
     * then the optional parameters length (1). Overrunning nested lengths raise IOException.
     */
    OpenMessage(ByteBuf buf) throws IOException {
        version = buf.readUnsignedByte();
        asNumber = buf.readUnsignedShort();
        holdTime = buf.readUnsignedShort();
        byte[] routerIdBytes = new byte[4];
        buf.readBytes(routerIdBytes);
        routerId = new IpV4Address(routerIdBytes);
        fourByteAs = false;
        ipv6 = false;
        flowspec = false;
        short optionalParamsLength = buf.readUnsignedByte();
        if(optionalParamsLength > 0) {
            // Example: with the reader at 10 and a parameters length of 12, paramsEnd is 22; a
            // value past writerIndex is rejected before anything is parsed.
            int paramsEnd = buf.readerIndex() + optionalParamsLength;
            if(paramsEnd > buf.writerIndex()) {
                throw new IOException("optional parameters length exceeds message length");
            }
            // Each parameter needs at least its 2-byte type and length; a single trailing byte
            // ends the loop and is skipped by the final reset.
            while(buf.readerIndex() + 2 <= paramsEnd) {
                short paramType = buf.readUnsignedByte();
                short paramLength = buf.readUnsignedByte();
                int paramEnd = buf.readerIndex() + paramLength;
                if(paramEnd > paramsEnd) {
                    throw new IOException("optional parameter length exceeds optional parameters length");
                }
                switch(paramType) {
                    case PARAM_CAPABILITIES: {
                        // Capabilities use the same 2-byte code-and-length header, bounded by the
                        // enclosing parameter's end.
                        while(buf.readerIndex() + 2 <= paramEnd) {
                            short capCode = buf.readUnsignedByte();
                            short capLength = buf.readUnsignedByte();
                            int capEnd = buf.readerIndex() + capLength;
                            if(capEnd > paramEnd) {
                                throw new IOException("capability length exceeds optional parameter length");
                            }
                            switch(capCode) {
                                case CAP_AS4: {
                                    // A shorter AS4 value is ignored, and the reset to capEnd
                                    // still skips it.
                                    if(capLength >= 4) {
                                        asNumber = buf.readInt();
                                        fourByteAs = true;
                                    }
                                } break;
                                case CAP_MULTIPROTOCOL: {
                                    // The value is a 2-byte AFI, a reserved byte and a 1-byte
                                    // SAFI; IPv4 unicast itself sets no flag.
                                    if(capLength >= 4) {
                                        int afi = buf.readUnsignedShort();
                                        buf.readUnsignedByte();
                                        short safi = buf.readUnsignedByte();
                                        if(afi == AFI_IPV4 && safi == Peer.SAFI_FLOWSPEC) flowspec = true;
                                        switch(afi) {
                                            case AFI_IPV6: {
                                                if (safi == Peer.SAFI_UNICAST) ipv6 = true;
                                                if (safi == Peer.SAFI_FLOWSPEC) flowspec6 = true;
                                            } break;
                                        }
                                    }
                                } break;
                                case CAP_ADD_PATH: {
                                    // Entries are 4 bytes each: AFI, SAFI and mode. For example,
                                    // mode 3 sets both receive and send. A later entry for the
                                    // same family overwrites an earlier one.
                                    while(buf.readerIndex() + 4 <= capEnd) {
                                        int afi = buf.readUnsignedShort();
                                        short safi = buf.readUnsignedByte();
                                        short mode = buf.readUnsignedByte();
                                        if(Peer.SAFI_UNICAST == safi) {
                                            if(AFI_IPV4 == afi) {
                                                multipathRecv4 = (0 != (mode & 0x01));
                                                multipathSend4 = (0 != (mode & 0x02));
                                            } else if(AFI_IPV6 == afi) {
                                                multipathRecv6 = (0 != (mode & 0x01));
                                                multipathSend6 = (0 != (mode & 0x02));
                                            }
                                        }
                                    }
                                } break;
                                case CAP_ROUTE_REFRESH: {
                                } break;
                                case CAP_EXTENDED_NEXTHOP: {
                                    // Entries are 6 bytes; here the SAFI is 2 bytes wide, unlike
                                    // in the multiprotocol capability.
                                    while(buf.readerIndex() + 6 <= capEnd) {
                                        int afi = buf.readUnsignedShort();
                                        int safi = buf.readUnsignedShort();
                                        int nexthopAfi = buf.readUnsignedShort();
                                        if(afi == AFI_IPV4 && safi == Peer.SAFI_UNICAST && nexthopAfi == AFI_IPV6) {
                                            extendedNextHop = true;
                                        }
                                    }
                                } break;
                                case CAP_FQDN: {
                                    // The value is a length-prefixed host followed by a
                                    // length-prefixed domain. Parsing stops at the first part that
                                    // is absent or would overrun capEnd, leaving that field and
                                    // the following one unset.
                                    if(buf.readerIndex() >= capEnd) break;
                                    short hostLength = buf.readUnsignedByte();
                                    if(buf.readerIndex() + hostLength > capEnd) break;
                                    if(hostLength > 0) {
                                        byte[] hostBytes = new byte[hostLength];
                                        buf.readBytes(hostBytes);
                                        // The String constructor taking a charset name declares
                                        // UnsupportedEncodingException, an IOException, which the
                                        // constructor passes on.
                                        host = new String(hostBytes,"UTF-8");
                                    }
                                    if(buf.readerIndex() >= capEnd) break;
                                    short domainLength = buf.readUnsignedByte();
                                    if(buf.readerIndex() + domainLength > capEnd) break;
                                    if(domainLength > 0) {
                                        byte[] domainBytes = new byte[domainLength];
                                        buf.readBytes(domainBytes);
                                        domain = new String(domainBytes,"UTF-8");
                                    }
                                } break;
                                default: {
                                    buf.skipBytes(capLength);
                                }
                            }
                            // Moves to capEnd whatever the handler consumed, so a short or partial
                            // read cannot shift the next capability header.
                            buf.readerIndex(capEnd);
                        }
                    } break;
                    default: {
                        buf.skipBytes(paramLength);
                    }
                }
                // Same realignment at parameter level.
                buf.readerIndex(paramEnd);
            }
            // Consumes any bytes left in the parameters area that were too short to form a
            // parameter.
            buf.readerIndex(paramsEnd);
        }
    }

    @Override
    int getType() {
        return BgpServer.TYPE_OPEN;
    }

    @Override
    void writeTo(ByteBuf buf) {
        // Only the low 8 bits of version are written.
        buf.writeByte(version);
        // Example: an AS of 70000 goes out as 23456 here, and as 70000 in the AS4 capability if
        // fourByteAs is set.
        buf.writeShort(asNumber > 65535 ? AS_TRANS : asNumber);
        buf.writeShort(holdTime);
        buf.writeBytes(routerId.getAddress());
        // With no feature flag set, only a zero optional parameters length follows the router id.
        if(!fourByteAs && !ipv6 && !extendedNextHop && !flowspec && !flowspec6 && !multipathRecv4 && !multipathSend4 && !multipathRecv6 && !multipathSend6) {
            buf.writeByte(0);
        }
        else {
            // The capabilities go into a separate buffer because their total length must be
            // written before them.
            ByteBuf body = buf.alloc().buffer();
            if(fourByteAs) {
                // Each capability gets its own parameter; the parameter length 6 is the 2-byte
                // capability header plus the 4-byte AS value.
                body.writeByte(PARAM_CAPABILITIES);
                body.writeByte(6);
                body.writeByte(CAP_AS4);
                body.writeByte(4);
                body.writeInt(asNumber);
            }
            // IPv4 unicast multiprotocol is advertised whenever any family-related flag is set;
            // fourByteAs alone does not add it.
            if(ipv6 || extendedNextHop || flowspec || flowspec6 || multipathRecv4 || multipathSend4 || multipathRecv6 || multipathSend6) {
                // Add multiprotocol capability for IPv4 unicast
                body.writeByte(PARAM_CAPABILITIES);
                body.writeByte(6);
                body.writeByte(CAP_MULTIPROTOCOL);
                body.writeByte(4);
                body.writeShort(AFI_IPV4);
                body.writeByte(0);
                body.writeByte(Peer.SAFI_UNICAST);                
                if(ipv6) {
                    body.writeByte(PARAM_CAPABILITIES);
                    body.writeByte(6);
                    body.writeByte(CAP_MULTIPROTOCOL);
                    body.writeByte(4);
                    body.writeShort(AFI_IPV6);
                    body.writeByte(0);
                    body.writeByte(Peer.SAFI_UNICAST);
                }             
                if(extendedNextHop) {
                    body.writeByte(PARAM_CAPABILITIES);
                    // 8 is the capability header (2) plus the 6-byte AFI/SAFI/next-hop AFI entry.
                    body.writeByte(8);
                    body.writeByte(CAP_EXTENDED_NEXTHOP);
                    body.writeByte(6);
                    body.writeShort(AFI_IPV4);
                    body.writeShort(Peer.SAFI_UNICAST);
                    body.writeShort(AFI_IPV6);
                }
                if(flowspec) {
                    body.writeByte(PARAM_CAPABILITIES);
                    body.writeByte(6);
                    body.writeByte(CAP_MULTIPROTOCOL);
                    body.writeByte(4);
                    body.writeShort(AFI_IPV4);
                    body.writeByte(0);
                    body.writeByte(Peer.SAFI_FLOWSPEC);
                }
                if(flowspec6) {
                    body.writeByte(PARAM_CAPABILITIES);
                    body.writeByte(6);
                    body.writeByte(CAP_MULTIPROTOCOL);
                    body.writeByte(4);
                    body.writeShort(AFI_IPV6);
                    body.writeByte(0);
                    body.writeByte(Peer.SAFI_FLOWSPEC);
                }
                // Example: both families give a parameter length of 10 and a capability length of
                // 8; IPv4 only gives 6 and 4. The mode bits match what the parser reads.
                if(multipathSend4 || multipathRecv4 || multipathSend6 || multipathRecv6) {
                    boolean mp4 = multipathSend4 || multipathRecv4;
                    boolean mp6 = multipathSend6 || multipathRecv6;
                    body.writeByte(PARAM_CAPABILITIES);
                    // Parameter length is the 2-byte capability header plus 4 bytes per AFI entry.
                    body.writeByte(2 + (mp4 ? 4 : 0) + (mp6 ? 4 : 0));
                    body.writeByte(CAP_ADD_PATH);
                    // Capability length counts only the entries, 4 bytes each.
                    body.writeByte((mp4 ? 4 : 0) + (mp6 ? 4 : 0));
                    if(mp4) {
                        body.writeShort(AFI_IPV4);
                        body.writeByte(Peer.SAFI_UNICAST);
                        body.writeByte((multipathSend4 ? 0x02 : 0x00) | (multipathRecv4 ? 0x01 : 0x00));
                    }
                    if(mp6) {
                        body.writeShort(AFI_IPV6);
                        body.writeByte(Peer.SAFI_UNICAST);
                        body.writeByte((multipathSend6 ? 0x02 : 0x00) | (multipathRecv6 ? 0x01 : 0x00));
                    }                    
                }
            }
            // Only the low 8 bits of the length are written; the largest combination these
            // branches can build is 62 bytes.
            buf.writeByte((byte)((body.writerIndex() - body.readerIndex()) & 0xff));
            // Copying advances the body's reader index; the body is released only after its bytes
            // are in buf.
            buf.writeBytes(body);
            body.release();
        }
    }

    @Override
    public String toString() {
        // Multipath flags are printed as joined tokens such as "s4r4", or nothing when none are
        // set. Host and domain appear only when parsed.
        StringBuilder builder = new StringBuilder();
        builder.append("OPEN: ");
        builder.append("version=");
        builder.append(version);
        builder.append(", as=");
        builder.append(asNumber);
        builder.append(", id=");
        builder.append(routerId);
        builder.append(", as4=");
        builder.append(fourByteAs);
        builder.append(", extendednexthop=");
        builder.append(extendedNextHop);
        builder.append(", ipv6=");
        builder.append(ipv6);
        builder.append(", hold=");
        builder.append(holdTime);
        builder.append(", multipath=");
        if(multipathSend4) builder.append("s4");
        if(multipathRecv4) builder.append("r4");
        if(multipathSend6) builder.append("s6");
        if(multipathRecv6) builder.append("r6");
        builder.append(", flowspec=");
        builder.append(flowspec);
        builder.append(", flowspec6=");
        builder.append(flowspec6);
        if(host != null) {
            builder.append(", host=");
            builder.append(host);
        }
        if(domain != null) {
            builder.append(", domain=");
            builder.append(domain);
        }
        return builder.toString();
    }
}
