/*
 * Decodes and encodes the body of a BGP UPDATE message on a Netty ByteBuf. The decoding
 * constructor reads the withdrawn routes, walks the path-attribute block, and turns ORIGIN, AS
 * path, next hop, MED, LOCAL_PREF and communities into one PathAttributes. MP_REACH_NLRI and
 * MP_UNREACH_NLRI attributes supply the IPv6, MP-only IPv4 or FlowSpec routes, and any IPv4
 * prefixes left after the attributes are read last. writeTo runs the other way: a withdrawn
 * section, then an attribute block whose two-byte length is reserved first and filled in at the
 * end, then plain IPv4 unicast NLRI. The afi field is shared state: decoding changes it as MP
 * attributes arrive, and that changes how later prefixes are read.
 */
package com.pelnotec.rt.bgp;

import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;
import com.pelnotec.rt.Records.AgentId;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One UPDATE, either built from fields for sending or decoded from a buffer. The fourByteAs,
 * mpOnly and ADD-PATH fields are read by both the decoder and writeTo.
 */
class UpdateMessage extends BgpMessage {

    /**
     * Attribute type codes as they appear on the wire. They serve as switch labels when decoding
     * and as the type byte when encoding.
     */
    static final short ORIGIN = 1;
    static final short AS_PATH = 2;
    static final short NEXT_HOP = 3;
    static final short MULTI_EXIT_DISC = 4;
    static final short LOCAL_PREF = 5;
    static final short ATOMIC_AGGREGATE = 6;
    static final short AGGREGATOR = 7;
    static final short COMMUNITIES = 8;
    static final short ORIGINATOR_ID = 9;
    static final short CLUSTER_LIST = 10;
    static final short MP_REACH_NLRI = 14;
    static final short MP_UNREACH_NLRI = 15;
    static final short EXTENDED_COMMUNITIES = 16;
    static final short AS4_PATH = 17;
    static final short AS4_AGGREGATOR = 18;

    static final int SENTINEL_ONE = -255;
    static final int SENTINEL_TWO = -254; 
    static final int SENTINEL_THREE = -253;

    /**
     * -128 is bit 0x80 held in a signed byte. typeFlags is read unsigned (0..255), so ANDing it
     * with -128 as an int can only leave bit 7. The other bits set in -128 all lie above bit 7.
     */
    static final byte OPTIONAL_FLAG = -128;
    static final byte TRANSITIVE_FLAG = 64;
    static final byte PARTIAL_FLAG = 32;
    static final byte EXTENDED_LENGTH_FLAG = 16;

    /**
     * Segment type bytes inside AS_PATH and AS4_PATH. The text form puts AS_SET members in
     * parentheses and leaves sequences bare.
     */
    static final byte AS_SET = 1;
    static final byte AS_SEQUENCE = 2;

    /**
     * The decoder starts these at IPv4 unicast and overwrites them from each MP attribute it
     * meets, so the last MP attribute decides them. writeTo picks the whole layout from this pair
     * plus mpOnly.
     */
    int afi;
    int safi;
    List<Prefix> withdrawnRoutes;
    List<Prefix> reachableRoutes;
    PathAttributes pathAttributes;  
    /**
     * Selects 4-byte or 2-byte ASNs when reading AS_PATH and AGGREGATOR and when writing AS
     * segments.
     */
    boolean fourByteAs;
    boolean extendedNextHop;
    /**
     * When set, IPv4 unicast routes travel in MP_REACH_NLRI/MP_UNREACH_NLRI like IPv6. Otherwise
     * they use the classic withdrawn field and the trailing NLRI.
     */
    boolean mpOnly;
    /**
     * On reading, the per-family flags decide whether each prefix starts with a 4-byte path id. On
     * writing, plain IPv4 prefixes use only addPathIds, while MP prefixes use addPathIds or the
     * family's own flag.
     */
    boolean addPathIpv4;
    boolean addPathIds;
    boolean addPathIpv6;

    boolean withExtendedLengths;

    /**
     * Sending-side constructor. It stores the lists and attributes by reference and does not check
     * that afi/safi match the routes.
     */
    UpdateMessage(List<Prefix> withdrawnRoutes, List<Prefix> reachableRoutes, 
            PathAttributes pathAttributes, boolean fourByteAs, boolean extendedNextHop, boolean mpOnly, 
            boolean addPathIpv4, boolean addPathIds, boolean addPathIpv6, boolean withExtendedLengths, 
            int afi, int safi) {
        this.withdrawnRoutes = withdrawnRoutes;
        this.reachableRoutes = reachableRoutes;
        this.pathAttributes = pathAttributes;
        this.fourByteAs = fourByteAs;
        this.extendedNextHop = extendedNextHop;
        this.mpOnly = mpOnly;
        this.addPathIpv4 = addPathIpv4;
        this.addPathIpv6 = addPathIpv6;
        this.addPathIds = addPathIds;
        this.withExtendedLengths = withExtendedLengths;
        this.afi = afi;
        this.safi = safi;
    }

    /**
     * Reads prefixes of the form [path id][bit length][address bytes] until len bytes from the
     * current position are used. It returns null for len 0 or less, so callers and writeTo must
     * treat null and empty alike.
     */
    final List<Prefix> readNlriWithPathId(ByteBuf buffer, int len) {
        if(len <= 0) return null;
        List<Prefix> nlri = new ArrayList<Prefix>();
        // limit is an absolute reader index. The do-while always reads at least one prefix and
        // stops at the first prefix that ends at or past limit.
        int limit = buffer.readerIndex() + len;
        do {
            Integer pathId = null;
            // The test uses the afi field, not a parameter. That is why the MP cases store the
            // attribute's AFI before calling here.
            if((afi == BgpServer.AFI_IPV4 && addPathIpv4) 
                || (afi == BgpServer.AFI_IPV6 && addPathIpv6)) {
                pathId = buffer.readInt();
            }
            // The length byte counts bits. The number of address bytes that follow comes from
            // Prefix.bytesForBits for that bit count.
            short prefix_len = buffer.readUnsignedByte();
            byte[] bytes = new byte[Prefix.bytesForBits(prefix_len)];
            buffer.readBytes(bytes);
            nlri.add(new Prefix(prefix_len, bytes, pathId));
        } while(buffer.readerIndex() < limit);
        return nlri;
    }
    
    /**
     * Reads FlowSpec-style NLRI, where each entry's length counts bytes, not bits, and no path id
     * is present. Like readNlriWithPathId, it returns null when len is 0 or less.
     */
    final List<Prefix> readNlri(ByteBuf buffer, int len) {
        if(len <= 0) return null;
        List<Prefix> nlri = new ArrayList<Prefix>();
        int limit = buffer.readerIndex() + len;
        do {

            short octets = buffer.readUnsignedByte();
            // A first byte of 0xF0 or more marks a two-byte length. For example, 0xF1 then 0x2C
            // gives (1 << 8) + 44 = 300 bytes. One-byte lengths therefore stop at 239.
            if((octets & 240) == 240) {
                // extended length: low nibble of the first byte and the second byte form a 12-bit length
                octets = (short)(((octets & 15) << 8)+ buffer.readUnsignedByte());
            }
            byte[] bytes = new byte[octets];
            buffer.readBytes(bytes);
            // The bit length is set to octets * 8 so Prefix keeps a byte-exact size. The rule
            // bytes are stored whole as the address.
            nlri.add(new Prefix((short)(octets * 8), bytes));

        } while(buffer.readerIndex() < limit);
        return nlri;
    }

    /**
     * Decoding constructor. The buffer must sit at the withdrawn-routes length field. len is the
     * full message length including the BGP header, which is needed only to size the trailing
     * NLRI.
     */
    UpdateMessage(ByteBuf buffer, int len, boolean fourByteAs, boolean extendedNextHop, boolean mpOnly, 
        boolean addPathIpv4, boolean addPathIds, boolean addPathIpv6, boolean withExtendedLengths) throws IOException {
        this.fourByteAs = fourByteAs;
        this.extendedNextHop = extendedNextHop;
        this.mpOnly = mpOnly;
        this.addPathIpv4 = addPathIpv4;
        this.addPathIds = addPathIds;
        this.addPathIpv6 = addPathIpv6;
        this.withExtendedLengths = withExtendedLengths;
        afi = BgpServer.AFI_IPV4;
        safi = Peer.SAFI_UNICAST;

        // Each section length is checked against the readable bytes before it is used, so a bad
        // length fails with IOException instead of reading into the next message.
        int withdrawnRoutesLen = buffer.readUnsignedShort();
        if(withdrawnRoutesLen > buffer.readableBytes()) {
            throw new IOException("withdrawn routes length exceeds message");
        }
        withdrawnRoutes = readNlriWithPathId(buffer, withdrawnRoutesLen);
        // Two more bytes must remain for the path-attribute length field that follows.
        if(buffer.readableBytes() < 2) {
            throw new IOException("withdrawn routes length exceeds message");
        }

        int pathAttributesLen = buffer.readUnsignedShort();
        if(pathAttributesLen > buffer.readableBytes()) {
            throw new IOException("path attributes length exceeds message");
        }
        if(pathAttributesLen > 0) {
            String origin = null;
            AgentId nextHop = null;
            Ipv6Address nextHopLinkLocal = null;
            Long localPref = null;
            Long med = null;
            String asPath = null;
            String communities = null;
            // -1 means the value was not seen. peerAs and originAs become null strings in
            // PathAttributes unless an AS_PATH or AS4_PATH sets them.
            int originAs = -1;
            int peerAs = -1;
            // start marks where the attribute block begins. Each attribute's bound and the loop
            // exit are measured from here.
            int start = buffer.readerIndex();
            do {
                int typeFlags = buffer.readUnsignedByte();
                int attributeType = buffer.readUnsignedByte();

                // Only the extended-length bit changes parsing: it selects a 2-byte length instead
                // of 1 byte. The other flags are decoded but not used.
                boolean optional = (typeFlags & OPTIONAL_FLAG) != 0;
                boolean transitive = (typeFlags & TRANSITIVE_FLAG) != 0;
                boolean partial = (typeFlags & PARTIAL_FLAG) != 0;
                boolean extended = (typeFlags & EXTENDED_LENGTH_FLAG) != 0;
                int length = extended ?  buffer.readUnsignedShort() : buffer.readUnsignedByte();
                // The attribute must fit both in what is left of the declared block and in the
                // buffer. A length that would spill into the trailing NLRI is rejected here.
                if(length > pathAttributesLen - (buffer.readerIndex() - start)
                        || length > buffer.readableBytes()) {
                    throw new IOException("attribute length exceeds path attributes");
                }
                // nextType is the absolute end of this attribute. Each case may read less than
                // that, and the jump after the switch skips whatever is left.
                int nextType = buffer.readerIndex() + length;
                switch(attributeType) {
                    // Codes 0, 1 and 2 map to the strings that writeAttributes maps back. Any
                    // other code leaves origin as it was.
                    case ORIGIN:
                        if(length != 0) {
                            int originCode = buffer.readUnsignedByte();
                            switch(originCode) {
                                case 0:
                                    origin = "IGP";
                                    break;
                                case 1:
                                    origin = "EGP";
                                    break;
                                case 2:
                                    origin = "INCOMPLETE";
                                    break;
                            }
                        }
                        break;

                    // Builds a text path in which segments are joined by '-' and ASNs inside a
                    // segment are also joined by '-', with AS_SET in parentheses. A sequence
                    // 65001,65002 followed by a set 1,2 becomes "65001-65002-(1-2)".
                    case AS_PATH: 
                        if(length != 0) {
                            boolean first = true;
                            int asn = -1;
                            short type = (short)-1;
                            short segmentLength = (short)0;
                            StringBuilder path = new StringBuilder();
                            do {   
                                type = buffer.readUnsignedByte();                                     
                                segmentLength = buffer.readUnsignedByte();
                                if(!first) path.append('-');
                                if(type == AS_SET) path.append('(');
                                for(int i = 0; i < segmentLength; i++) {
                                    // ASNs are masked to unsigned when appended, so a 4-byte ASN
                                    // above 2^31 prints as its true positive value.
                                    asn = fourByteAs ? buffer.readInt() : buffer.readUnsignedShort();
                                    if(i > 0) path.append('-');
                                    path.append(asn & 0xffffffffl);
                                    // peerAs is the first ASN of the first segment, and only when
                                    // that segment is a sequence.
                                    if(first && type == AS_SEQUENCE && i == 0) peerAs = asn;
                                }
                                if(type == AS_SET) path.append(')');
                                first = false;
                            } while(buffer.readerIndex() < nextType);
                            // type and asn still hold the last segment read. originAs is therefore
                            // the last ASN of the path, taken only when the path ends in a
                            // non-empty sequence.
                            if(type == AS_SEQUENCE && segmentLength > 0) originAs = asn;
                            asPath = path.toString();
                        }
                        break;

                    // Every byte of the attribute value becomes the next hop, so its size follows
                    // the declared length.
                    case NEXT_HOP:
                        if(length != 0) {
                            byte[] nextHopBytes = new byte[length];
                            buffer.readBytes(nextHopBytes);
                            nextHop = new IpV4Address(nextHopBytes);
                        }
                        break;

                    // MED and LOCAL_PREF are read as unsigned 32-bit values into Long. Their
                    // absence stays null.
                    case MULTI_EXIT_DISC:
                        if(length != 0) {
                            med = buffer.readUnsignedInt();
                        }
                        break;
                        
                    case LOCAL_PREF:
                        if(length != 0) {
                            localPref = buffer.readUnsignedInt();
                        }
                        break;
                        
                    case ATOMIC_AGGREGATE:
                        boolean atomicAggregate = true;
                        break;

                    case AGGREGATOR:
                        if(length != 0) {
                            int asn = fourByteAs ? buffer.readInt() : buffer.readUnsignedShort();
                            byte[] bytes = new byte[4];
                            buffer.readBytes(bytes);
                        }
                        break;

                    // Each 4-byte community becomes "high:low" in decimal, and entries are joined
                    // by '-'. Values 65000,100 and 65000,200 give "65000:100-65000:200".
                    case COMMUNITIES: 
                        if(length != 0) {
                            // If extended communities were already decoded, the first standard
                            // entry gets a leading '-' so both kinds share one string, as in
                            // "0:2:100-65000:100".
                            boolean first = communities == null;
                            StringBuilder builder = new StringBuilder();
                            do {
                                if(!first) builder.append('-');
                                int asn = buffer.readUnsignedShort();
                                int definedValue = buffer.readUnsignedShort();
                                builder.append(Integer.toString(asn));
                                builder.append(':');
                                builder.append(Integer.toString(definedValue));
                                first = false;
                            } while(buffer.readerIndex() < nextType);
                            if(communities == null) {
                                communities = builder.toString();
                            } else {
                                communities += builder.toString();
                            }
                        }
                        break;
 
                    case ORIGINATOR_ID:
                        if(length != 0) {
                            byte[] originatorId = new byte[4];
                            buffer.readBytes(originatorId);
                        }
                        break;

                    case CLUSTER_LIST:
                        if(length != 0) {
                            do {
                                byte[] clusterList = new byte[4];
                                buffer.readBytes(clusterList);
                            } while(buffer.readerIndex() < nextType);
                        }
                        break;
 
                    case MP_REACH_NLRI:
                    {
                        // Four bytes is the minimum for AFI (2), SAFI (1) and the next-hop length
                        // (1), which are read before any branch.
                        if(length < 4) {
                            throw new IOException("invalid MP_REACH_NLRI length");
                        }
                        int valueStart = buffer.readerIndex();
                        int mpAfi = buffer.readUnsignedShort();
                        afi = mpAfi; // readNlriWithPathId picks the ADD-PATH setting by afi
                        short mpSafi = buffer.readUnsignedByte();
                        short nextHopLength = buffer.readUnsignedByte();
                        // Only these shapes are decoded. IPv6, or IPv4 when mpOnly is set, unicast
                        // with a 16-byte global next hop or 32 bytes that add a link-local one.
                        if(((mpAfi == BgpServer.AFI_IPV6 || (mpOnly && mpAfi == BgpServer.AFI_IPV4)) 
                                && mpSafi == Peer.SAFI_UNICAST && (nextHopLength == 16 || nextHopLength == 32))) {
                            // unicast with IPv6 next-hop, optionally followed by a link-local next-hop
                            byte[] nextHopBytes = new byte[16];
                            buffer.readBytes(nextHopBytes);
                            nextHop = new Ipv6Address(nextHopBytes);
                            if(nextHopLength == 32) {
                                byte[] linkLocalNextHopBytes = new byte[16];
                                buffer.readBytes(linkLocalNextHopBytes);
                                nextHopLinkLocal = new Ipv6Address(linkLocalNextHopBytes);
                            }
                            buffer.readByte(); // ignore reserved byte
                            // The NLRI size is the attribute length minus what was read since
                            // valueStart. With length 40 and a 32-byte next hop, 2+1+1+32+1 = 37
                            // bytes are used, leaving 3.
                            reachableRoutes = readNlriWithPathId(buffer, length-(buffer.readerIndex() - valueStart));
                        }
                        else if((mpAfi == BgpServer.AFI_IPV4 || mpAfi == BgpServer.AFI_IPV6) 
                                && mpSafi == Peer.SAFI_FLOWSPEC && nextHopLength == 0) {
                            buffer.readByte(); // ignore reserved byte
                            // FlowSpec has no next hop, so only the reserved byte comes before the
                            // rules. The rules use the byte-length encoding.
                            reachableRoutes = readNlri(buffer, length-(buffer.readerIndex() - valueStart));
                        }
                        else {
                            // all else, skip
                            buffer.skipBytes(length-4);
                        }
                        // afi and safi keep the values from this attribute even when its contents
                        // were skipped, and writeTo later reads them to pick the layout.
                        afi = mpAfi;
                        safi = mpSafi;
                        break;
                    }

                    case MP_UNREACH_NLRI:
                    {
                        // MP_UNREACH_NLRI has no next hop, so three bytes (AFI and SAFI) are
                        // enough and the withdrawn prefixes follow at once.
                        if(length < 3) {
                            throw new IOException("invalid MP_UNREACH_NLRI length");
                        }
                        int valueStart = buffer.readerIndex();
                        int mpAfi = buffer.readUnsignedShort();
                        afi = mpAfi; // readNlriWithPathId picks the ADD-PATH setting by afi
                        short mpSafi = buffer.readUnsignedByte();
                        if((mpAfi == BgpServer.AFI_IPV6 || (mpOnly && mpAfi == BgpServer.AFI_IPV4)) && mpSafi == Peer.SAFI_UNICAST) {
                            // IPv6 Unicast, or IPv4 Unicast sent as MP_REACH_NLRI
                            withdrawnRoutes = readNlriWithPathId(buffer, length-(buffer.readerIndex() - valueStart));
                        }
                        else if((mpAfi == BgpServer.AFI_IPV4 || mpAfi == BgpServer.AFI_IPV6) && mpSafi == Peer.SAFI_FLOWSPEC) {
                            // FlowSpec                               
                            withdrawnRoutes = readNlri(buffer, length-(buffer.readerIndex() - valueStart));
                        }
                        else {
                            // all other, skip
                            buffer.skipBytes(length-3);
                        }
                        afi = mpAfi;
                        safi = mpSafi;
                        break;
                    }

                    // Each 8-byte entry is split into type (top byte), subtype (next byte) and a
                    // 48-bit value, printed as "type:subtype:value". Type 0, subtype 2, value 100
                    // gives "0:2:100".
                    case EXTENDED_COMMUNITIES:
                        if(length != 0) {
                            boolean first = communities == null;
                            StringBuilder builder = new StringBuilder();
                            do {
                                if(!first) builder.append('-');
                                long community = buffer.readLong();
                                long value = 0x0000ffffffffffffl &  community;
                                int type = (int)(0x00000000000000ff &  (community >>>  56));
                                // The subtype is kept as a signed byte, so subtypes of 128 and up
                                // print negative. writeTo masks it back with 0xff, so the text
                                // still encodes to the same byte.
                                byte subtype = (byte)(0x00000000000000ff &  (community >>> 48));
                                builder.append(type);
                                builder.append(':');
                                builder.append(subtype);
                                builder.append(':');
                                builder.append(value);
                                first = false;
                            } while(buffer.readerIndex() < nextType);
                            if(communities == null) {
                                communities = builder.toString();
                            } else {
                                communities += builder.toString();
                            }
                        }
                        break;
 
                    // Same text form and peer/origin rules as AS_PATH, but the ASNs are always 4
                    // bytes. Attributes are handled in wire order, so whichever of AS_PATH or
                    // AS4_PATH comes later sets asPath, peerAs and originAs.
                    case AS4_PATH:
                        if(length != 0) {
                            boolean first = true;
                            int asn = -1;
                            short type = (short)-1;
                            short segmentLength = (short)0;
                            StringBuilder path = new StringBuilder();
                            do {   
                                type = buffer.readUnsignedByte();                                     
                                segmentLength = buffer.readUnsignedByte();
                                if(!first) path.append('-');
                                if(type == AS_SET) path.append('(');
                                for(int i = 0; i < segmentLength; i++) {
                                    asn = buffer.readInt();
                                    if(i > 0) path.append('-');
                                    path.append(asn & 0xffffffffl);
                                    if(first && type == AS_SEQUENCE && i == 0) peerAs = asn;
                                }
                                if(type == AS_SET) path.append(')');
                                first = false;
                            } while(buffer.readerIndex() < nextType);
                            if(type == AS_SEQUENCE && segmentLength > 0) originAs = asn;
                            asPath = path.toString();
                        }
                        break;

                    case AS4_AGGREGATOR:
                        if(length != 0) {
                            int asn = (int)buffer.readUnsignedInt();
                            byte[] bytes = new byte[4];
                            buffer.readBytes(bytes);
                        }

                        break;
                       
                    // Unknown types are skipped by their declared length. The repositioning after
                    // the switch would skip them even without this line.
                    default:
                        buffer.skipBytes(length);
                        break;
                }
                // A case that read past its own declared length, such as a malformed AS segment
                // count, is rejected instead of being allowed to run into the next attribute.
                if(buffer.readerIndex() > nextType) {
                    throw new IOException("attribute content exceeds attribute length");
                }
                // Moving to nextType keeps attributes aligned even when a case read only part of
                // its value.
                buffer.readerIndex(nextType);
            } while(buffer.readerIndex() - start < pathAttributesLen);
            
            // peerAs and originAs are formatted as unsigned decimal, so an int holding a 4-byte
            // ASN prints as its full value.
            pathAttributes = new PathAttributes(origin, nextHop, nextHopLinkLocal, localPref, med, asPath, 
                    (peerAs != -1) ? Long.toString(peerAs & 0xffffffffl) : null, 
                    (originAs != -1) ? Long.toString(originAs & 0xffffffffl) : null, communities);
        }        
        // What is left after the header, both 2-byte length fields and both sections is plain IPv4
        // NLRI. With no withdrawn routes and no attributes, that is len - HEADER_LENGTH - 4 bytes.
        int remaining = len - HEADER_LENGTH - 2 - 2 - pathAttributesLen - withdrawnRoutesLen;
        if(remaining > 0) {
            // This goes through readNlriWithPathId, which consults afi as the attribute loop left
            // it.
            reachableRoutes = readNlriWithPathId(buffer, remaining);
        }
    }

    /**
     * Fixed message type that BgpMessage uses for the header.
     */
    @Override
    int getType() { return BgpServer.TYPE_UPDATE; }

    /**
     * Writes one segment as type byte, count byte, then ASNs. An empty list writes nothing at all,
     * so the parser in writeAttributes can flush freely at '(' and ')'.
     */
    void writeAsSegment(ByteBuf buf, byte segmentType, ArrayList<String> segmentValues) {
        if(!segmentValues.isEmpty()) {
            buf.writeByte(segmentType);
            buf.writeByte((byte)(segmentValues.size() & 0xff));
            for(int i = 0; i < segmentValues.size(); i++) {
                long value = Long.parseLong(segmentValues.get(i));
                if(fourByteAs) {
                    buf.writeInt((int)(value & 0xffffffffl));
                } else {
                    // With 2-byte ASNs, any value above 65535 cannot fit and is written as
                    // OpenMessage.AS_TRANS.
                    if(value <= 65535l) {
                        buf.writeShort((short)(value & 0xffffl));
                    } else {
                        buf.writeShort(OpenMessage.AS_TRANS);
                    }
                }
            }
        }
    }

    /**
     * Writes ORIGIN, AS_PATH, NEXT_HOP, LOCAL_PREF, MED and standard communities into the
     * attribute block. Extended communities and MP attributes are written by writeTo.
     */
    void writeAttributes(ByteBuf buf) {
        // origin
        buf.writeByte(TRANSITIVE_FLAG);
        buf.writeByte(ORIGIN);
        buf.writeByte(1);
        // ORIGIN is always written. A null or unknown origin string is sent as code 0, the same
        // code as "IGP".
        int originCode = 0;
        if(pathAttributes.getOrigin() != null) {
            switch(pathAttributes.getOrigin()) {
            case "IGP":
                originCode = 0;
                break;
            case "EGP":
                originCode = 1;
                break;
            case "INCOMPLETE":
                originCode = 2;
                break;
            }
        }
        buf.writeByte(originCode);

        // Turns the decoder's text form back into segments: digits build an ASN, '-' ends it, '('
        // starts an AS_SET and ')' returns to a sequence, and any other character is ignored.
        // "65001-65002-(1-2)-65003" gives sequence [65001,65002], set [1,2], sequence [65003].
        String asPath = pathAttributes.getAsPath();
        if(asPath != null && !asPath.isEmpty()) {
            // Segments go into a temporary buffer first because the attribute length must be known
            // before the header is written. That length decides between a 1-byte and a 2-byte
            // length field.
            ByteBuf asBuf = buf.alloc().buffer();
            ArrayList<String> as = new ArrayList<String>();
            byte type = AS_SEQUENCE;
            String value = "";
            for(int i = 0; i < asPath.length(); i++) {
                char ch = asPath.charAt(i);
                switch(ch) {
                case '-':
                    if(value.length() > 0) as.add(value);
                    value = "";
                    break;
                case '(':
                    if(value.length() > 0) as.add(value);
                    // flush preceding segment
                    writeAsSegment(asBuf, type, as);
                    // begin AS SET
                    type = AS_SET;   
                    as.clear();
                    value = "";                     
                    break;
                case ')':
                    if(value.length() > 0) as.add(value);
                    // flush AS SET
                    writeAsSegment(asBuf, type, as);
                    // begin new sequence
                    type = AS_SEQUENCE;   
                    as.clear();
                    value = "";                     
                    break;
                default:
                    if(ch >= '0' && ch <= '9') value = value + ch;
                    break;
                }
            }
            // flush final segment
            if(value.length() > 0) as.add(value);
            writeAsSegment(asBuf, type, as);

            // Past 255 bytes the 1-byte length cannot hold the size, so the extended-length flag
            // and a 2-byte length are used.
            int asLen = asBuf.writerIndex() - asBuf.readerIndex();
            if(asLen > 255) {
                buf.writeByte(TRANSITIVE_FLAG | EXTENDED_LENGTH_FLAG);
                buf.writeByte(AS_PATH);
                buf.writeShort((short)(asLen & 0xffff));
            } else {
                buf.writeByte(TRANSITIVE_FLAG);
                buf.writeByte(AS_PATH);
                buf.writeByte((byte)(asLen & 0xff));                    
            }
            buf.writeBytes(asBuf);
            asBuf.release();
        } else {
            // unless IBGP, shouldn't see zero length AS
            buf.writeByte(TRANSITIVE_FLAG);
            buf.writeByte(AS_PATH);
            buf.writeByte(0);
        }

        // NEXT_HOP exists only for plain IPv4 unicast, where the next hop must not be null. An
        // address that is not 4 bytes is left out, and MP routes carry their next hop inside
        // MP_REACH_NLRI.
        if(afi == BgpServer.AFI_IPV4 && safi == Peer.SAFI_UNICAST && !mpOnly) {
            byte[] nextHopBytes = pathAttributes.getNextHop().getAddress();
            if(nextHopBytes.length == 4) {
                buf.writeByte(TRANSITIVE_FLAG);
                buf.writeByte(NEXT_HOP);
                buf.writeByte(nextHopBytes.length);
                buf.writeBytes(nextHopBytes);
            }
        }
 
        Long localPref = pathAttributes.getLocalPref();
        if(localPref != null) {
            buf.writeByte(TRANSITIVE_FLAG);
            buf.writeByte(LOCAL_PREF);
            buf.writeByte(4);
            buf.writeInt((int)(localPref & 0xffffffffl));
        }
        if((pathAttributes.getMed()) != null) {
            // MED is sent with only the optional flag, making it non-transitive. LOCAL_PREF above
            // uses the well-known transitive form.
            buf.writeByte(OPTIONAL_FLAG);
            buf.writeByte(MULTI_EXIT_DISC);
            buf.writeByte(4);
            buf.writeInt((int)(pathAttributes.getMed() & 0xffffffffl));
        }
   
        // Each entry is expected as "global:local" in decimal. Each half is cut to 16 bits on
        // output.
        List<String> communities = pathAttributes.communityList(true, false);
        if(communities != null) {
            // Four bytes per community, so 64 or more communities (256 bytes or more) need the
            // extended length.
            int len = communities.size() * 4;
            if(len > 255) {
                buf.writeByte(OPTIONAL_FLAG | TRANSITIVE_FLAG | EXTENDED_LENGTH_FLAG);
                buf.writeByte(COMMUNITIES);
                buf.writeShort((short)(len & 0xffff));
            } else {
                buf.writeByte(OPTIONAL_FLAG | TRANSITIVE_FLAG);
                buf.writeByte(COMMUNITIES);
                buf.writeByte((byte)(len & 0xff));
            }
            for(int i = 0; i < communities.size(); i++) {
                String community = communities.get(i);
                int index = community.indexOf(':');
                int global = Integer.parseInt(community.substring(0, index));
                int local = Integer.parseInt(community.substring(index+1));
                buf.writeShort(global & 0xffff);
                buf.writeShort(local & 0xffff);
            }
        }
    }

    @Override
    void writeTo(ByteBuf buf) {
        // Plain IPv4 unicast puts withdrawals in the classic field. Every other family writes a
        // zero length here and sends withdrawals in MP_UNREACH_NLRI.
        if(afi == BgpServer.AFI_IPV4 && safi == Peer.SAFI_UNICAST && !mpOnly) {
            if(withdrawnRoutes != null && !withdrawnRoutes.isEmpty()) {
                // unreachable
                int start = buf.writerIndex();
                // Two bytes are reserved for the length, the prefixes are written, then the writer
                // goes back to fill in the real size. end - start - 2 leaves out the length field
                // itself.
                buf.writerIndex(start + 2);
                for(int i = 0, length = withdrawnRoutes.size(); i < length; i++) {
                    Prefix p = withdrawnRoutes.get(i);
                    if(addPathIds) buf.writeInt(p.getPathId() != null ? p.getPathId() : 0);
                    buf.writeByte(p.getLength());  
                    buf.writeBytes(p.getAddress());
                }
                int end = buf.writerIndex();
                buf.writerIndex(start);
                buf.writeShort(end - start - 2);
                buf.writerIndex(end);
            } else {
                buf.writeShort(0);
            }
        } else {
            // withdrawn routes, if any, go in MP_UNREACH_NLRI
            buf.writeShort(0);
        }

        // Placeholder for the total path-attribute length. It is filled in once all attributes,
        // including MP_REACH/MP_UNREACH and extended communities, have been written.
        int start = buf.writerIndex();
        buf.writeShort(0);

        if((((afi == BgpServer.AFI_IPV6 
            || (mpOnly && afi == BgpServer.AFI_IPV4)) && safi == Peer.SAFI_UNICAST))
            || ((afi == BgpServer.AFI_IPV4 || afi == BgpServer.AFI_IPV6) && safi == Peer.SAFI_FLOWSPEC)) {
            // unicast prefixes carry a path id when the sender's or the family's ADD-PATH is on
            boolean pathIds = addPathIds || (afi == BgpServer.AFI_IPV4 && addPathIpv4) || (afi == BgpServer.AFI_IPV6 && addPathIpv6);

            if(reachableRoutes != null && !reachableRoutes.isEmpty()) {
                // mp reach nlri
                buf.writeByte(OPTIONAL_FLAG | EXTENDED_LENGTH_FLAG);
                buf.writeByte(MP_REACH_NLRI);

                int mpstart = buf.writerIndex();
                buf.writeShort(0);
                buf.writeShort(afi);
                buf.writeByte(safi);

                // A 16-byte next hop, plus a 16-byte link-local one if present, gives the 16 or 32
                // next-hop lengths the decoder accepts. Any other size is copied with its own
                // length, and a missing next hop is written as length 0.
                if(pathAttributes != null && pathAttributes.getNextHop() != null) {
                    byte[] nextHopBytes = pathAttributes.getNextHop().getAddress();
                    if(nextHopBytes.length == 16) {
                        byte[] linkLocalNextHopBytes = null;
                        if(pathAttributes.getNextHopLinkLocal() != null) {
                            linkLocalNextHopBytes = pathAttributes.getNextHopLinkLocal().getAddress();
                        }
                        if(linkLocalNextHopBytes != null && linkLocalNextHopBytes.length == 16) {
                            buf.writeByte(32);
                            buf.writeBytes(nextHopBytes);
                            buf.writeBytes(linkLocalNextHopBytes);
                        } else {                    
                            buf.writeByte(16);
                            buf.writeBytes(nextHopBytes);
                        }
                    } else {
                        buf.writeByte(nextHopBytes.length);
                        buf.writeBytes(nextHopBytes);
                    }
                }
                else {
                    buf.writeByte(0); // no next-hop
                }
                // The reserved byte is always written, matching the byte the decoder skips before
                // the NLRI.
                buf.writeByte(0); // reserved byte

                if(((afi == BgpServer.AFI_IPV6 
                    || (mpOnly && afi == BgpServer.AFI_IPV4)) && safi == Peer.SAFI_UNICAST)) {
                    for(Prefix p : reachableRoutes) {
                        if(pathIds) buf.writeInt(p.getPathId() != null ? p.getPathId() : 0);
                        buf.writeByte(p.getLength());  
                        buf.writeBytes(p.getAddress());
                    }
                } else if ((afi == BgpServer.AFI_IPV4 || afi == BgpServer.AFI_IPV6) && safi == Peer.SAFI_FLOWSPEC) {
                    for(Prefix p : reachableRoutes) {
                        byte[] bytes = p.getAddress();
                        int len = bytes.length;
                        // Mirrors readNlri: under 240 bytes the length is one byte. Otherwise 0xF0
                        // is ORed with the top four bits, then the low byte follows, so 300
                        // becomes 0xF1, 0x2C. Sizes above 4095 do not fit.
                        if(len < 0xf0) {
                            buf.writeByte(len);
                        } else {
                            buf.writeByte(0xf0 | (byte)((len >>> 8) & 0x0f));
                            buf.writeByte(0xff & len);
                        }
                        buf.writeBytes(bytes);
                    }                    
                }
                // Fills in the MP_REACH_NLRI length, counting AFI, SAFI, next hop, reserved byte
                // and NLRI.
                int mpend = buf.writerIndex();
                buf.writerIndex(mpstart);
                buf.writeShort(mpend - mpstart - 2);
                buf.writerIndex(mpend);
            }
            
            // Withdrawals get their own MP_UNREACH_NLRI with the same AFI/SAFI and prefix
            // encoding, but with no next hop or reserved byte.
            if(withdrawnRoutes != null && !withdrawnRoutes.isEmpty()) {
                // mp unreach nlri
                buf.writeByte(OPTIONAL_FLAG | EXTENDED_LENGTH_FLAG);
                buf.writeByte(MP_UNREACH_NLRI);

                int mpstart = buf.writerIndex();
                buf.writeShort(0);
                buf.writeShort(afi);
                buf.writeByte(safi);

                if(((afi == BgpServer.AFI_IPV6 
                    || (mpOnly && afi == BgpServer.AFI_IPV4)) && safi == Peer.SAFI_UNICAST)) {
                    for(Prefix p : withdrawnRoutes) {
                        if(pathIds) buf.writeInt(p.getPathId() != null ? p.getPathId() : 0);
                        buf.writeByte(p.getLength());  
                        buf.writeBytes(p.getAddress());
                    }
                } else if ((afi == BgpServer.AFI_IPV4 || afi == BgpServer.AFI_IPV6) && safi == Peer.SAFI_FLOWSPEC) {
                    for(Prefix p : withdrawnRoutes) {
                        byte[] bytes = p.getAddress();
                        int len = bytes.length;
                        if(len < 0xf0) {
                            buf.writeByte(len);
                        } else {
                            buf.writeByte(0xf0 | (byte)((len >>> 8) & 0x0f));
                            buf.writeByte(0xff & len);
                        }
                        buf.writeBytes(bytes);
                    }                    
                }
                int mpend = buf.writerIndex();
                buf.writerIndex(mpstart);
                buf.writeShort(mpend - mpstart - 2);
                buf.writerIndex(mpend);
            }
        }

        // Without pathAttributes, no ORIGIN, AS_PATH or community attributes are written, and the
        // block holds only any MP attributes.
        if(pathAttributes != null) {
            writeAttributes(buf);
   
            // Extended communities are expected as "type:subtype:value". The first and last colons
            // split the parts, so the value must not contain a colon.
            List<String> communities = pathAttributes.communityList(false, true);
            if(communities != null) {
                // Eight bytes each, so 32 or more entries (256 bytes or more) switch to the 2-byte
                // length.
                int len = communities.size() * 8;
                if(len > 255) {
                    buf.writeByte(OPTIONAL_FLAG | TRANSITIVE_FLAG | EXTENDED_LENGTH_FLAG);
                    buf.writeByte(EXTENDED_COMMUNITIES);
                    buf.writeShort((short)(len & 0xffff));
                } else {
                    buf.writeByte(OPTIONAL_FLAG | TRANSITIVE_FLAG);
                    buf.writeByte(EXTENDED_COMMUNITIES);
                    buf.writeByte((byte)(len & 0xff));
                }
                for(int i = 0; i < communities.size(); i++) {
                    String community = communities.get(i);
                    int index1 = community.indexOf(':');
                    int index2 = community.lastIndexOf(':');
                    int type = Integer.parseInt(community.substring(0, index1));
                    int subtype = Integer.parseInt(community.substring(index1+1, index2));
                    long value = Long.parseLong(community.substring(index2+1));
                    buf.writeByte(type & 0xff);
                    buf.writeByte(subtype & 0xff);
                    // The 48-bit value is split into a 2-byte high part (bits 32-47) and a 4-byte
                    // low part. Value 100 writes 0x0000 then 100.
                    buf.writeShort((int)((value >>> 32) & 0x0000ffff));
                    buf.writeInt((int)(value & 0xffffffffl));
                }                
            }
        }

        // The attribute length must be filled in before the trailing NLRI is written. Those
        // prefixes are outside the block, and a reader infers their size from the message length.
        int end = buf.writerIndex();
        buf.writerIndex(start);
        buf.writeShort(end - start - 2);
        buf.writerIndex(end);

        // IPv4 unicast NLRI follow the path attributes
        if(afi == BgpServer.AFI_IPV4 && safi == Peer.SAFI_UNICAST && !mpOnly) {
            // Only plain IPv4 unicast writes prefixes here, with a path id only when addPathIds is
            // set. A missing path id is sent as 0.
            if(reachableRoutes != null && !reachableRoutes.isEmpty()) {
                for(int i = 0, length = reachableRoutes.size(); i < length; i++) {
                    Prefix p = reachableRoutes.get(i);
                    if(addPathIds) buf.writeInt(p.getPathId() != null ? p.getPathId() : 0);
                    buf.writeByte(p.getLength());  
                    buf.writeBytes(p.getAddress());
                }
            }
        }
    }

    /**
     * Summary for logging that lists family, withdrawn and reachable prefixes, with empty or null
     * lists left out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("UPDATE: ");

        builder.append("afi=");
        builder.append(afi);
        builder.append(", safi=");
        builder.append(safi);

        if(withdrawnRoutes != null && !withdrawnRoutes.isEmpty()) {
            builder.append(", withdrawn=");
            for(int i = 0; i < withdrawnRoutes.size(); i++) {
                if(i > 0) builder.append(',');
                builder.append(withdrawnRoutes.get(i));
            }
        }
        if(reachableRoutes != null && !reachableRoutes.isEmpty()) {
            builder.append(", reachable=");
            for(int i = 0; i < reachableRoutes.size(); i++) {
                if(i > 0) builder.append(',');
                builder.append(reachableRoutes.get(i));
            }
        }
        if(pathAttributes != null) {
            // PathAttributes' own text is appended right after the routes, with no separator added
            // here.
            builder.append(pathAttributes);
        }

        return builder.toString();
    }
}
