/*
 * Walks a sampled packet header held in a ByteBuffer one protocol layer at a time and writes the
 * fields it finds into a FieldSink under names such as "ipsource" or "tcpdestinationport". decode
 * drives the loop. Each decodeX method reads its layer from the buffer's current position, appends
 * a short name to the layer stack, and sets the protocol field to the layer that follows, or to
 * UNKNOWN to stop. Every step shares the buffer position, protocol, stack, per-protocol counts and
 * payloadEnd, so each decoder must leave the position just past the bytes it consumed. Settings
 * read once from Main.setting choose how MPLS payloads are treated, whether IPv6 scitag options
 * are parsed, and whether printable payload text is captured.
 */
package com.pelnotec.rt;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes a sampled packet header, layer by layer, and records the extracted
 * fields in a {@link FieldSink}.
 */
class PacketDecoder {
    /**
     * Logger for decode failures. decode logs only at FINE or FINER, so failures stay silent
     * unless one of those levels is enabled for this logger name.
     */
    private static final Logger log = Logger.getLogger("com.pelnotec.rt.decoder");
    /**
     * MPLS payload choice, read once when the class loads. "ethernet", "pw_ethernet" and "ip" each
     * select a fixed branch in decodeMpls. Null or any other value makes decodeMpls guess from the
     * bytes after the label stack.
     */
    static final String mplsProtocol = Main.setting("decoder.mpls.protocol");
    /**
     * True only when the setting is "yes" in any letter case. A missing setting gives false,
     * because equalsIgnoreCase returns false for null. When true, printable payload text is
     * captured under "strings".
     */
    static final boolean decodeStrings = "yes".equalsIgnoreCase(Main.setting("decode.strings"));
    /**
     * Uses the same "yes" test. It enables scanning IPv6 destination-options headers for option 30
     * in decodeIpv6; otherwise those headers are skipped by their length like other extension
     * headers.
     */
    static final boolean decodeIp6SciTag = "yes".equalsIgnoreCase(Main.setting("decode.ip6scitag"));

    static final int ETHERNET_MAX_LENGTH = 1500;
    static final byte BER_SEQUENCE = 48;
    static final byte BER_INTEGER = 2;
    static final byte BER_OCTET_STRING = 4;

    /**
     * Layer identifiers that act as the decoder's state: decode switches on the current value, and
     * each per-layer method sets the next one. UNKNOWN ends the loop. Members with no case in
     * decode reach the default branch, which also ends it. VLAN, PW and IEEE8022LLC serve only as
     * keys for nextCount.
     */
    public enum Protocol {
        UNKNOWN,
        ETHERNET,
        TOKENBUS,
        TOKENRING,
        FDDI,
        FRAMERELAY,
        X25,
        PPP,
        SMDS,
        AAL5,
        AAL5_IP,
        MPLS,
        PW, // pseudowire
        ACH, // associated channel header
        POS,
        IEEE80211MAC,
        IEEE80211_AMPDU, // ieee wireless aggregate
        IEEE80211_AMSU_SUBFRAME, // ieee wireless aggregate
        IEEE8022LLC,
        LLDP,
        IEEESLOW,
        VLAN,
        TRILL,
        PBB,
        AOE,
        FCOE,
        FCIP,
        FCP,
        AVTP,
        IEC61883,
        VNTAG,
        IBLR,
        IBGR,
        IBBT,
        IBMAD,
        UET,
        ARP,
        IPv4,
        IPv6,
        ICMP,
        ICMP6,
        GRE,
        NSH,
        ESP,
        TCP,
        UDP,
        DHCP,
        DNS,
        QUIC,
        RTP,
        RTCP,
        SNMP,
        NTP,
        CHARGEN,
        SSDP,
        VXLAN,
        VXLANGPE,
        GTP,
        GENEVE,
        CAPWAP,
        SIP,
        HTTP,
        HTTPS
    }

    /**
     * Lookup from a numeric header-protocol code to the Protocol a decoder should start with. It
     * is filled once in the static block and read through protocolOf.
     */
    private static final Map<Integer, Protocol> protocolByEtherType;

    static {
        // Only five codes are mapped. Any other code gives null from protocolOf, because
        // HashMap.get returns null for a missing key.
        protocolByEtherType = new HashMap<Integer, Protocol>();
        protocolByEtherType.put(0x0001, Protocol.ETHERNET);
        protocolByEtherType.put(0x000B, Protocol.IPv4);
        protocolByEtherType.put(0x000C, Protocol.IPv6);
        protocolByEtherType.put(0x000F, Protocol.IEEE80211MAC);
        protocolByEtherType.put(0x0012, Protocol.IBLR);
    }

    /**
     * Returns the starting Protocol for a code, or null when the code is not in the table. If null
     * is passed on as the constructor's protocol, the first switch in decode throws
     * NullPointerException; decode's catch logs it and nothing is recorded.
     */
    static Protocol protocolOf(int etherType) {
        return protocolByEtherType.get(etherType);
    }

    /**
     * These four helpers delegate to Codec. The per-layer decoders call them wherever a signed
     * byte, short or int read from the buffer is stored or compared as a non-negative field value.
     */
    static int unsignedByte(byte b) {
        return Codec.unsignedByte(b);
    }

    static int unsignedShort(short i) {
        return Codec.unsignedShort(i);
    }

    static long unsignedInt(int i) {
        return Codec.unsignedInt(i);
    }

    static String binaryString(int val, int bits) {
        return Codec.binaryString(val, bits);
    }

    /**
     * Shared read cursor. Every decoder reads relative to its current position and must leave it
     * just past the bytes it consumed, because the next layer starts there and decode uses
     * position movement to detect progress.
     */
    final ByteBuffer buffer;
    /**
     * Destination for extracted fields. Most puts pass a layer count as the third argument, so
     * repeated layers of one kind, such as an outer and an inner IPv4 header, are kept apart.
     */
    final FieldSink sink;
    /**
     * The layer to decode next. Each decodeX method overwrites it, and UNKNOWN stops the loop in
     * decode.
     */
    Protocol protocol;
    /**
     * Short layer names in decode order, for example eth, q, ip, udp. They are joined with dots
     * and stored under "stack" when decode finishes.
     */
    final ArrayList<String> stack;
    /**
     * How many times each protocol has been counted so far, kept by nextCount. decodeQuic reads
     * the UDP entry back to find the key of the enclosing UDP layer's destination port.
     */
    final Map<Protocol, Integer> counts;
    /**
     * Buffer position when the decoder was built. Every *_offset field is reported relative to it,
     * so the outermost layer has offset 0.
     */
    int start;
    /**
     * End of the current IP payload as an absolute buffer position, or -1 until decodeIpv4 or
     * decodeIpv6 sets it. The TCP payload size, the RTCP length check and readPayloadText all rely
     * on it. An inner IP layer overwrites the outer value.
     */
    int payloadEnd;

    /**
     * Takes the buffer's current position as the header start, so the buffer must already sit on
     * the first byte of the layer named by protocol.
     */
    PacketDecoder(ByteBuffer buffer, FieldSink sink, Protocol protocol) {
        this.buffer = buffer;
        this.sink = sink;
        this.protocol = protocol;
        this.stack = new ArrayList<>();
        this.counts = new HashMap<>();
        this.start = buffer.position();
        this.payloadEnd = -1;
    }

    /**
     * Returns 0 the first time a protocol is counted, then 1, 2 and so on. The result is the index
     * used for that layer's sink fields. decodeQuic expects index 0 to be stored under the bare
     * name (udpdestinationport) and index n under name.n (udpdestinationport.1).
     */
    int nextCount(Protocol p) {
        Integer cnt = counts.get(p);
        cnt = (cnt == null) ? 0 : cnt + 1;
        counts.put(p, cnt);
        return cnt;
    }

    /**
     * Runs the layer loop, then optional payload text capture, and always writes the layer stack.
     * An exception from a read past the buffer's limit ends decoding early; fields already put in
     * the sink stay there.
     */
    void decode() {
        try {
            // decode the header stack until no further progress can be made
            int offset;
            // Each pass decodes one layer. The loop continues only while a decoder named a next
            // layer and the position moved, so a decoder that consumes nothing ends the loop.
            // Example: Ethernet with etherType 0x0800 sets IPv4, IPv4 with protocol 6 sets TCP,
            // TCP on port 80 sets HTTP, and HTTP sets UNKNOWN.
            do {
                offset = buffer.position();
                switch(protocol) {
                    case ETHERNET:
                        decodeEthernet(nextCount(Protocol.ETHERNET));
                        break;
                    case IEEE80211MAC:
                        // Wi-Fi layers take their index from the ETHERNET counter. Their
                        // macsource, macdestination and address-class fields therefore get a
                        // different index from any Ethernet layer in the same packet and do not
                        // collide with it.
                        decodeWifi(nextCount(Protocol.ETHERNET));
                        break;
                    case LLDP:
                        decodeLldp(nextCount(Protocol.LLDP));
                        break;
                    case IEEESLOW:
                        decodeSlow(nextCount(Protocol.IEEESLOW));
                        break;
                    case TRILL:
                        decodeTrill(nextCount(Protocol.TRILL));
                        break;
                    case PBB:
                        decodePbb(nextCount(Protocol.PBB));
                        break;
                    case MPLS:
                        decodeMpls(nextCount(Protocol.MPLS));
                        break;
                    case AOE:
                        decodeAoe(nextCount(Protocol.AOE));
                        break;
                    case FCOE:
                        decodeFc(nextCount(Protocol.FCOE));
                        break;
                    case FCIP:
                        decodeFcip(nextCount(Protocol.FCIP));
                        break;
                    case FCP:
                        decodeScsi(nextCount(Protocol.FCP));
                        break;
                    case AVTP:
                        decodeAvtp(nextCount(Protocol.AVTP));
                        break;
                    case IEC61883:
                        decodeIec61883(nextCount(Protocol.IEC61883));
                        break;
                    case ARP:
                        decodeArp(nextCount(Protocol.ARP));
                        break;
                    case VNTAG:
                        decodeVntag(nextCount(Protocol.VNTAG));
                        break;
                    case IBLR:
                        decodeIblr(nextCount(Protocol.IBLR));
                        break;
                    case IBGR:
                        decodeIbgr(nextCount(Protocol.IBGR));
                        break;
                    case IBBT:
                        decodeIbbt(nextCount(Protocol.IBBT));
                        break;
                    case IBMAD:
                        decodeIbmad(nextCount(Protocol.IBMAD));
                        break;
                    case UET:
                        decodeUet(nextCount(Protocol.UET));
                        break;
                    case IPv4:
                        decodeIpv4(nextCount(Protocol.IPv4));
                        break;
                    case IPv6:
                        decodeIpv6(nextCount(Protocol.IPv6));
                        break;
                    case ICMP:
                        decodeIcmp(nextCount(Protocol.ICMP));
                        break;
                    case ICMP6:
                        decodeIcmp6(nextCount(Protocol.ICMP6));
                        break;
                    case NSH:
                        decodeNsh(nextCount(Protocol.NSH));
                        break;
                    case GRE:
                        decodeGre(nextCount(Protocol.GRE));
                        break;
                    case ESP:
                        decodeEsp(nextCount(Protocol.ESP));
                        break;
                    case TCP:
                        decodeTcp(nextCount(Protocol.TCP));
                        break;
                    case UDP:
                        decodeUdp(nextCount(Protocol.UDP));
                        break;
                    case DHCP:
                        decodeDhcp(nextCount(Protocol.DHCP));
                        break;
                    case QUIC:
                        decodeQuic(nextCount(Protocol.QUIC));
                        break;
                    case DNS:
                        decodeDns(nextCount(Protocol.DNS));
                        break;
                    case VXLAN:
                        decodeVxlan(nextCount(Protocol.VXLAN));
                        break;
                    case VXLANGPE:
                        decodeVxlanGpe(nextCount(Protocol.VXLANGPE));
                        break;
                    case GTP:
                        decodeGtp(nextCount(Protocol.GTP));
                        break;
                    case GENEVE:
                        decodeGeneve(nextCount(Protocol.GENEVE));
                        break;
                    case CAPWAP:
                        decodeCapwap(nextCount(Protocol.CAPWAP));
                        break;
                    case SNMP:
                        decodeSnmp(nextCount(Protocol.SNMP));
                        break;
                    case NTP:
                        decodeNtp(nextCount(Protocol.NTP));
                        break;
                    case RTP:
                        decodeRtp(nextCount(Protocol.RTP));
                        break;
                    case RTCP:
                        decodeRtcp(nextCount(Protocol.RTCP));
                        break;
                    case CHARGEN:
                        decodeChargen(nextCount(Protocol.CHARGEN));
                        break;
                    case SSDP:
                        decodeSsdp(nextCount(Protocol.SSDP));
                        break;
                    case HTTP:
                        decodeHttp(nextCount(Protocol.HTTP));
                        break;
                    case HTTPS:
                        decodeTls(nextCount(Protocol.HTTPS));
                        break;
                    case SIP:
                        decodeSip(nextCount(Protocol.SIP));
                        break;
                    default:
                        // Members without a case here, such as VLAN, PW or link types with no
                        // decoder, stop the loop.
                        protocol = Protocol.UNKNOWN;
                }
            } while (protocol != Protocol.UNKNOWN && buffer.position() > offset);

            // Runs only when the loop ended without an exception. Leaf decoders that already read
            // the payload as text leave the position at the payload end. This call then finds
            // nothing and does not overwrite their "strings" value.
            if( decodeStrings ) {
                recordPayloadText();
             }
        } catch (Exception e) {
            // At FINER the exception message is logged. When there is no message, as with
            // BufferUnderflowException, the first stack frame inside this package is logged
            // instead, which points at the decoder that overran the buffer. At FINE only the
            // message is logged, even if it is null.
            if (log.isLoggable(Level.FINER)) {
                String msg = e.getMessage();
                if (msg != null) {
                    log.log(Level.FINER, "decode header error, {0}", msg);
                } else for (StackTraceElement c : e.getStackTrace()) {
                    if (c.getClassName().startsWith("com.pelnotec.rt.")) {
                        log.log(Level.FINER, "decode header error, {0}", c.toString());
                        break;
                    }
                }
            } else if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "decode header error: {0}", e.getMessage());
            }
        } finally {
            // This runs in finally so the stack is recorded even after a failure. For example, an
            // underflow inside TCP options still yields "eth.ip.tcp". Nothing is written when no
            // layer was pushed.
            int len = stack.size();
            if (len > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < len; i++) {
                    if (i > 0) sb.append('.');
                    sb.append(stack.get(i));
                }
                sink.put("stack", (Object) sb.toString());
            }
        }
    }

    /**
     * Reads the two-byte type that follows the MAC addresses (or a VNTag or Wi-Fi header), unwraps
     * VLAN tags and 802.3 LLC/SNAP framing, records the final etherType and sets the next protocol
     * from it. decodeEthernet, decodeWifi and decodeVntag all call it, each passing its own layer
     * index.
     */
    private void decodeEthernetPayload(int currentCount) {
        int offset = buffer.position();
        int etherType = unsignedShort(buffer.getShort());
        while (etherType == 0x8100 || // 802.1q - customer VLANs
                etherType == 0x88A8 || // 802.1ad - service VLANs
                etherType == 0x9100 ||
                etherType == 0x9200 ||
                etherType == 0x9300) {
            // Each tag's TCI holds a 3-bit priority in its top bits and a 12-bit VLAN id in its
            // low bits; 0x6064 gives priority 3 and VLAN 100. Each tag gets its own VLAN count, so
            // stacked tags are stored as separate vlan and priority entries. The loop then reads
            // the type that follows.
            int tci = unsignedShort(buffer.getShort());
            int vid = tci & 0xFFF;
            int priority = ((tci >>> 13) & 0x7);
            int vlanCount = nextCount(Protocol.VLAN);
            stack.add("q");
            sink.put("vlan", vid, vlanCount);
            sink.put("priority", priority, vlanCount);
            etherType = unsignedShort(buffer.getShort());
        }
        // Values up to 1500 are a frame length rather than a type, so an LLC header follows: DSAP
        // in the high byte, SSAP in the low byte, then a control byte.
        if(etherType <= 1500) {
            // length, decode 802.3 LLC
            int dsap_ssap = unsignedShort(buffer.getShort());
            int control = unsignedByte(buffer.get());
            int llcCount = nextCount(Protocol.IEEE8022LLC);
            stack.add("llc");
            sink.put("llcbytes", etherType, llcCount);
            sink.put("llcssap", dsap_ssap & 0xFF, llcCount);
            sink.put("llcdsap", (dsap_ssap >>> 8) & 0xFF, llcCount);
            sink.put("llcctl", control, llcCount);
            // The IP version nibble is peeked with an absolute get, which leaves the position on
            // the IP header for the next decoder.
            if(dsap_ssap == 0x0606) { // IP_SAP
                // presume IP
                switch(((int) buffer.get(buffer.position()) >>> 4) & 0xF) {
                    case 4:  
                        protocol = Protocol.IPv4;        
                        return;
                    case 6:  
                        protocol = Protocol.IPv6; 
                        return;
                    default: 
                        protocol = Protocol.UNKNOWN; 
                        return;
                }
            } else if(dsap_ssap == 0x9898) {  // ARP_SAP
                protocol = Protocol.ARP;
                return;
            } else if(dsap_ssap == 0xAAAA) {  // SNAP header
                // The 3-byte OUI is rendered as six hex digits through MacAddress.HEX, high nibble
                // first.
                StringBuilder ouiBuf = new StringBuilder();
                byte[] oui = new byte[3];
                buffer.get(oui);
                for(int i=0; i<(oui.length); i++) {
                    byte b = oui[i];
                    ouiBuf.append(MacAddress.HEX[((b&0xF0)>>4)]);
                    ouiBuf.append(MacAddress.HEX[b&0xF]);
                }
                sink.put("llcsnapoui", ouiBuf.toString(), llcCount);
                int subtype = unsignedShort(buffer.getShort());
                sink.put("llcsnapprotocol", subtype, llcCount);
                // Only a SNAP header with control 0x03 and an OUI of three zero bytes carries an
                // etherType. In that case the 2-byte SNAP protocol becomes the etherType and
                // control falls through to the switch below. Any other OUI stops decoding after
                // recording the SNAP fields.
                if(!((control == 0x03) && (oui[0]==0x00) && (oui[1]==0x00) && (oui[2]==0x00))) {
                    protocol = Protocol.UNKNOWN;
                    return;
                }
                etherType = subtype;
            } else {
                protocol = Protocol.UNKNOWN;
                return;
            }
        }
        // Records the etherType actually used for dispatch, after VLAN tags and SNAP, under this
        // layer's index.
        sink.put("ethernetprotocol", etherType, currentCount);
        // decode based on etherType
        switch (etherType) {
            case 0x0800:
                protocol = Protocol.IPv4;
                break;
            case 0x0806:
                protocol = Protocol.ARP;
                break;
            case 0x22F0:
                // ieee 1722 - avtp
                protocol = Protocol.AVTP;
                break;
            case 0x22F3:
                protocol = Protocol.TRILL;
                break;
            case 0x86DD:
                protocol = Protocol.IPv6;
                break;
            case 0x8809:
                // ieee slow protocols
                protocol = Protocol.IEEESLOW;
                break;
            case 0x8847:
                protocol = Protocol.MPLS;
                break;
            case 0x88A2:
                protocol = Protocol.AOE;
                break;
            case 0x88CC:
                // ieee 802.1AB - lldp
                protocol = Protocol.LLDP;
                break;
            case 0x88E7:
                protocol = Protocol.PBB;
                break;
            case 0x8906:
                // Fibre Channel over Ethernet
                protocol = Protocol.FCOE;
                break;
            case 0x8915:
                // RoCE
                protocol = Protocol.IBGR;
                break;
            case 0x8926:
                protocol = Protocol.VNTAG;
                break;
            case 0x894F:
                protocol = Protocol.NSH;
                break;
            default:
                protocol = Protocol.UNKNOWN;
        }
    }

    /**
     * Reads the destination and then the source MAC address, pushes "eth" and records the
     * destination's broadcast, multicast and unicast flags. The rest goes to
     * decodeEthernetPayload, which sets the next protocol.
     */
    private void decodeEthernet(int currentCount)
            throws Exception {
        int offset = buffer.position();
        MacAddress macdestination = new MacAddress(buffer);
        MacAddress macsource = new MacAddress(buffer);
        // start of new layer,
        stack.add("eth");
        sink.put("eth_offset", offset - start, currentCount);
        sink.put("macdestination", macdestination, currentCount);
        sink.put("macsource", macsource, currentCount);
        sink.put("isbroadcast", macdestination.isBroadcast(), currentCount);
        sink.put("ismulticast", macdestination.isMulticast(), currentCount);
        sink.put("isunicast", macdestination.isUnicast(), currentCount);

        // decode based on etherType
        decodeEthernetPayload(currentCount);
    }

    /**
     * Decodes an 802.11 MAC header: frame control, flags, duration, three addresses and sequence
     * control, plus a fourth address when both DS bits are set. The DS bits decide which address
     * is source, destination and BSSID. Only unprotected data frames go on to the payload; all
     * others end decoding.
     */
    private void decodeWifi(int currentCount) {
        int offset = buffer.position();
        byte frameControl = (byte) buffer.get();
        int type = frameControl & 0x3;
        // Bits 2-3 of frame control are recorded as wifitype and bits 4-7 as wifisubtype. The
        // check further down treats a wifitype value of 2 as a data frame.
        int subtype = (frameControl >>> 2) & 0x3;
        int subtypeFlags = (frameControl >>> 4) & 0xF;
        byte flags = buffer.get();
        buffer.getShort(); // duration ID
        MacAddress mac1 = new MacAddress(buffer);
        MacAddress mac2 = new MacAddress(buffer);
        MacAddress mac3 = new MacAddress(buffer);
        buffer.getShort(); // sequence control
        boolean toDS = (flags & 0x01) != 0;
        boolean fromDS = (flags & 0x02) != 0;
        boolean wep = (flags & 0x40) != 0;
        MacAddress bssid = null;
        MacAddress macsource = null;
        MacAddress macdestination = null;
        // Address roles by DS bits. With toDS only, the destination is address 3, the source
        // address 2 and the BSSID address 1. With fromDS only, they are addresses 1, 3 and 2. With
        // neither, they are 1, 2 and 3. With both, a fourth address is read as the source and no
        // BSSID is recorded.
        if (toDS) {
            macdestination = mac3;
            if (fromDS) {
                macsource = new MacAddress(buffer);
            } else {
                macsource = mac2;
                bssid = mac1;
            }
        } else {
            macdestination = mac1;
            if (fromDS) {
                macsource = mac3;
                bssid = mac2;
            } else {
                macsource = mac2;
                bssid = mac3;
            }
        }
        stack.add("wifi");
        sink.put("wifi_offset", offset - start, currentCount);
        // wifitype and wifisubtype go to the sink without a layer index, unlike the address
        // fields.
        sink.put("wifitype", subtype); // management, control or data
        sink.put("wifisubtype", subtypeFlags);
        sink.put("wififlags", (Object) binaryString(unsignedByte(flags), 8));
        if (bssid != null) sink.put("bssid", bssid, currentCount);
        sink.put("macreciever", mac1, currentCount);
        sink.put("mactransmitter", mac2, currentCount);
        sink.put("macsource", macsource, currentCount);
        sink.put("macdestination", macdestination, currentCount);
        sink.put("isbroadcast", macdestination.isBroadcast(), currentCount);
        sink.put("ismulticast", macdestination.isMulticast(), currentCount);
        sink.put("isunicast", macdestination.isUnicast(), currentCount);
        // Only frames whose type bits equal 2 and whose protected flag (0x40) is clear are decoded
        // further.
        if (subtype == 2 && !wep) {
            // unprotected data frame; an LLC/SNAP header (AA AA 03 and a 3-byte OUI) is skipped
            if (unsignedShort(buffer.getShort(buffer.position())) == 0xAAAA) buffer.position(buffer.position() + 6);
            decodeEthernetPayload(currentCount);
        } else {
            protocol = Protocol.UNKNOWN;
        }
    }

    /**
     * Reads only the one-byte slow-protocol subtype. Protocol is set to UNKNOWN first, so the loop
     * stops even though the position moved.
     */
    private void decodeSlow(int currentCount) {
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        int subtype = (int) unsignedByte(buffer.get());
        stack.add("slow");
        sink.put("slow_offset", offset - start, currentCount);
        sink.put("slowsubtype", subtype, currentCount);
    }

    /**
     * Decodes a TRILL header. The first 16-bit word holds the version, reserved bits, a 5-bit
     * options length in 4-byte words and a 6-bit hop count; egress and ingress nicknames follow.
     * Example word 0x0045: options 1 and hops 5, so one 4-byte option word is skipped before the
     * inner Ethernet frame.
     */
    private void decodeTrill(int currentCount) {
        int offset = buffer.position();
        short frame = (short) buffer.getShort();
        int version = ((frame >>> 14) & 0x3);
        int reserved = ((frame >>> 12) & 0x3);
        // A nonzero version or reserved field is taken as not TRILL, and decoding stops before
        // anything is recorded.
        if (version != 0 || reserved != 0) {
            protocol = Protocol.UNKNOWN;
            return;
        }
        stack.add("trill");
        sink.put("trill_offset", offset - start, currentCount);
        int options = ((frame >>> 6) & 0x1F);
        sink.put("trilloptions", options);
        sink.put("trillhops", (frame & 0x3F));
        sink.put("trillbridgeout", unsignedShort(buffer.getShort()), currentCount);
        sink.put("trillbridgein", unsignedShort(buffer.getShort()), currentCount);
        for (int opt = 0; opt < options; opt++) {
            buffer.getInt();
        }
        protocol = Protocol.ETHERNET;
    }

    /**
     * Reads a 4-byte tag. The top byte is recorded as flags and the low 24 bits as the service id.
     * A full inner Ethernet frame, MAC addresses first, is expected next.
     */
    private void decodePbb(int currentCount) {
        int offset = buffer.position();
        int frame = (int) buffer.getInt();
        int flags = ((frame >>> 24) & 0xFF);
        int isid = ((frame) & 0xFFFFFF);
        stack.add("pbb");
        sink.put("pbb_offset", offset - start, currentCount);
        sink.put("pbbflags", (Object) binaryString(flags, 8));
        sink.put("pbbisid", isid);
        protocol = Protocol.ETHERNET;
    }

    /**
     * Guesses whether an Ethernet frame starts at the position. It peeks at the two bytes 12
     * ahead, where an etherType would sit after two MAC addresses, and accepts only IPv4, IPv6,
     * ARP or VLAN tag values. The absolute read throws IndexOutOfBoundsException when fewer than
     * 14 bytes remain.
     */
    private boolean looksLikeEthernet() {
        int etherType = unsignedShort(buffer.getShort(buffer.position() + 12));
        return (etherType == 0x0800 || etherType == 0x86DD || etherType == 0x0806 || etherType == 0x8100
                || etherType == 0x88A8 || etherType == 0x9100 || etherType == 0x9200 || etherType == 0x9300);
    }

    /**
     * Collects the MPLS label stack and records it as a dash-joined list. It then picks the
     * payload type from the mplsProtocol setting or, with no setting, from the bytes after the
     * stack. Pseudowire control words are consumed and their sequence number is recorded under a
     * PW count.
     */
    private void decodeMpls(int currentCount) {
        int offset = buffer.position();
        // extract MPLS stack labels
        ArrayList<Integer> labels = new ArrayList<Integer>();
        boolean stackEnd = false;
        // Each 4-byte entry holds a 20-bit label, a 3-bit traffic class, the bottom-of-stack bit
        // 0x100 and an 8-bit TTL. For example, 0x00064100 gives label 100 with the bit set, which
        // ends the loop. Two entries with labels 100 and 200 are recorded as "100-200".
        do {
            int label = buffer.getInt();
            labels.add((label >>> 12) & 0xFFFFF);
            int tc = (label >>> 9) & 0x7;
            // terminates if the S flag is set
            stackEnd = ((label & 0x100) == 0x100);
            int ttl = (label & 0xFF);
        } while (!stackEnd);
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < labels.size(); i++) {
            if (i > 0) buf.append('-');
            buf.append(Integer.toString(labels.get(i)));
        }
        stack.add("mpls");
        sink.put("mpls_offset", offset - start, currentCount);
        sink.put("mplslabels", buf.toString(), currentCount);
        // The "ethernet" setting always continues as Ethernet. "pw_ethernet" first consumes a
        // 4-byte control word when the first nibble is 0. "ip" uses the version nibble, and a
        // nibble of 0 means a control word comes before the IP header.
        if ("ethernet".equals(mplsProtocol)) protocol = Protocol.ETHERNET; else if ("pw_ethernet"
                .equals(mplsProtocol)) {
            // check for a pseudowire control word
            int first = (int) buffer.get(buffer.position());
            if (((first >>> 4) & 0xF) == 0) {
                stack.add("pw");
                int pwCount = nextCount(Protocol.PW);
                buffer.getShort(); // flags and length
                int sequence = unsignedShort(buffer.getShort());
                sink.put("pwseqno", sequence, pwCount);
            }
            protocol = Protocol.ETHERNET;
        } else if ("ip".equals(mplsProtocol)) {
            // presume IP
            switch(((int) buffer.get(buffer.position()) >>> 4) & 0xF) {
                case 4:  
                    protocol = Protocol.IPv4;
                    break;
                case 6:  
                    protocol = Protocol.IPv6; 
                    break;
                case 0:
                    // pseudowire control word
                    stack.add("pw");
                    int pwCount = nextCount(Protocol.PW);
                    buffer.getShort(); // flags and length
                    int sequence = unsignedShort(buffer.getShort());
                    sink.put("pwseqno", sequence, pwCount);
                    switch(((int) buffer.get(buffer.position()) >>> 4) & 0xF) {
                        case 4:  
                            protocol = Protocol.IPv4;
                            break;
                        case 6:  
                            protocol = Protocol.IPv6; 
                            break;
                        default: 
                            protocol = Protocol.UNKNOWN; 
                    }
                    break;
                default: 
                    protocol = Protocol.UNKNOWN;
            }
        } else {
            // With no recognised setting, Ethernet is tried first by its etherType position, then
            // the version nibble. A nibble of 0 means a control word, after which Ethernet or IP
            // is checked the same way. The nibble is read with absolute gets, so the position
            // stays on the payload.
            if(looksLikeEthernet()) {
                // assume ethernet if it looks like it
                protocol = Protocol.ETHERNET;
            } else {
                switch(((int) buffer.get(buffer.position()) >>> 4) & 0xF) {
                    case 0:
                        // pseudowire control word
                        stack.add("pw");
                        int pwCount = nextCount(Protocol.PW);
                        buffer.getShort(); // flags and length
                        int sequence = unsignedShort(buffer.getShort());
                        sink.put("pwseqno", sequence, pwCount);
                        if(looksLikeEthernet()) protocol = Protocol.ETHERNET;
                        else switch(((int) buffer.get(buffer.position()) >>> 4) & 0xF) {
                            case 4:  
                                protocol = Protocol.IPv4;
                                break;
                            case 6:  
                                protocol = Protocol.IPv6; 
                                break;
                            default:
                                protocol = Protocol.UNKNOWN;
                        }
                        break;
                    case 4:  
                        protocol = Protocol.IPv4;
                        break;
                    case 6:  
                        protocol = Protocol.IPv6; 
                        break;
                    default: 
                        protocol = Protocol.UNKNOWN;
                }
            }
        }
    }

    /**
     * Walks LLDP TLVs until the buffer's limit or an End TLV, recording chassis ID, port ID, TTL,
     * port and system descriptions, system name and capabilities. Decoding always stops after this
     * layer.
     */
    private void decodeLldp(int currentCount) {
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        stack.add("lldp");
        sink.put("lldp_offset", offset - start, currentCount);
        while (buffer.position() < buffer.limit()) {
            // data represented as a series of type/length/value tuples
            int t = unsignedShort(buffer.getShort());
            if (t == 0) break; // End Of LLDPDU
            int type = (t >>> 9) & 0x7F;
            int l = t & 0x1FF;
            int currentOffset = buffer.position();
            switch(type) {
            case 1:
                // chassis ID
                int s = buffer.get();
                switch (s) {
                    case 1:
                        if(1 < l) {
                            byte[] aliasBytes = new byte[l-1];
                            buffer.get(aliasBytes);
                            try {
                                String alias = new String(aliasBytes, "US-ASCII");
                                sink.put("lldpchassisphysalias", alias, currentCount);
                            } catch (UnsupportedEncodingException ex) {/* ASCII should be supported */}
                        }
                        break;
                    case 2:
                        if(1 < l) {
                            byte[] aliasBytes = new byte[l-1];
                            buffer.get(aliasBytes);
                            try {
                                String alias = new String(aliasBytes, "US-ASCII");
                                sink.put("lldpchassisifalias", alias, currentCount);
                            } catch (UnsupportedEncodingException ex) {/* ASCII should be supported */}
                        }
                        break;
                    case 3:
                        if(1 < l) {
                            byte[] aliasBytes = new byte[l-1];
                            buffer.get(aliasBytes);
                            try {
                                String port = new String(aliasBytes, "US-ASCII");
                                sink.put("lldpchassisport", port, currentCount);
                            } catch (UnsupportedEncodingException ex) {/* ASCII should be supported */}
                        }
                        break;
                    case 4: 
                            MacAddress chassischassismac = new MacAddress(buffer);
                            sink.put("lldpchassismac", chassischassismac, currentCount);
                        break;
                    case 6:
                        if(1 < l) {
                            byte[] aliasBytes = new byte[l-1];
                            buffer.get(aliasBytes);
                            try {
                                String alias = new String(aliasBytes, "US-ASCII");
                                sink.put("lldpchassisifname", alias, currentCount);
                            } catch (UnsupportedEncodingException ex) {/* ASCII should be supported */}
                        }
                        break;
                    case 7:
                        if(1 < l) {
                            byte[] aliasBytes = new byte[l-1];
                            buffer.get(aliasBytes);
                            try {
                                String alias = new String(aliasBytes, "US-ASCII");
                                sink.put("lldpchassislocal", alias, currentCount);
                            } catch (UnsupportedEncodingException ex) {/* ASCII should be supported */}
                        }
                        break;
                    default: 
                        // ignore otherwise
                }
                break;

            case 2: 
                // port ID
                s = buffer.get();
                switch (s) {
                case 1:
                    if(1 < l) {
                        byte[] ifaliasBytes = new byte[l-1];
                        buffer.get(ifaliasBytes);
                        try {
                            String ifalias = new String(ifaliasBytes, "US-ASCII");
                            sink.put("lldpportifalias", ifalias, currentCount);
                        } catch (UnsupportedEncodingException ex) {/* ASCII should be supported */}
                    }
                    break;
                case 2:
                    if(1 < l) {
                        byte[] ifaliasBytes = new byte[l-1];
                        buffer.get(ifaliasBytes);
                        try {
                            String ifalias = new String(ifaliasBytes, "US-ASCII");
                            sink.put("lldpportphysalias", ifalias, currentCount);
                        } catch (UnsupportedEncodingException ex) {/* ASCII should be supported */}
                    }
                    break;
                case 3:
                    MacAddress mac = new MacAddress(buffer);
                    sink.put("lldpportmac", mac, currentCount);
                    break;
                case 5:
                    if(1 < l) {
                        byte[] ifaliasBytes = new byte[l-1];
                        buffer.get(ifaliasBytes);
                        try {
                            String ifalias = new String(ifaliasBytes, "US-ASCII");
                            sink.put("lldpportifname", ifalias, currentCount);
                        } catch (UnsupportedEncodingException ex) {/* ASCII should be supported */}
                    }
                    break;
                case 6:
                    if(1 < l) {
                        byte[] ifaliasBytes = new byte[l-1];
                        buffer.get(ifaliasBytes);
                        try {
                            String ifalias = new String(ifaliasBytes, "US-ASCII");
                            sink.put("lldpportcircuitid", ifalias, currentCount);
                        } catch (UnsupportedEncodingException ex) {/* ASCII should be supported */}
                    }
                    break;
                case 7:
                    if(1 < l) {
                        byte[] ifaliasBytes = new byte[l-1];
                        buffer.get(ifaliasBytes);
                        try {
                            String ifalias = new String(ifaliasBytes, "US-ASCII");
                            sink.put("lldpportlocal", ifalias, currentCount);
                        } catch (UnsupportedEncodingException ex) {/* ASCII should be supported */}
                    }
                    break;

                default: 
                    // ignore otherwise
                }
                break;

            case 3: 
                // TTL
                short ttl = buffer.getShort();
                sink.put("lldpttl", unsignedShort(ttl), currentCount);
                break;

            case 4: 
                // port description
                byte[] bytes = new byte[l];
                buffer.get(bytes);
                try {
                    String portdesc = new String(bytes, "US-ASCII");
                    sink.put("lldpportdescr", portdesc, currentCount);
                } catch (UnsupportedEncodingException ex) {/* ASCII should be supported */}
                break;

            case 5: 
                // system name
                bytes = new byte[l];
                buffer.get(bytes);
                try {
                    String sysname = new String(bytes, "US-ASCII");
                    sink.put("lldpsysname", sysname, currentCount);
                } catch (UnsupportedEncodingException ex) {/* ASCII should be supported */}
                break;

            case 6: 
                // system description
                bytes = new byte[l];
                buffer.get(bytes);
                try {
                    String sysdesc = new String(bytes, "US-ASCII");
                    sink.put("lldpsysdescr", sysdesc, currentCount);
                } catch (UnsupportedEncodingException ex) {/* ASCII should be supported */}
                break;

            case 7: 
                // system capabilities
                if (4 == l) {
                    String capabilities = binaryString((int) buffer.getShort(), 16);
                    String enabledlabels = binaryString((int) buffer.getShort(), 16);
                    sink.put("lldpcapabilities", capabilities, currentCount);
                    sink.put("lldpcapabilitiesenabled", enabledlabels, currentCount);
                }
                break;

            default: 
                // ignore otherwise
            }
            buffer.position(currentOffset + l);
        }
    }

    /**
     * Reads the AoE header after the etherType. The version nibble is always recorded; only
     * version 1 is decoded further. Example: shelf 1 and slot 3 produce target "e1.3".
     */
    private void decodeAoe(int currentCount) {
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        stack.add("aoe");
        sink.put("requests", Codec.requestCount);
        sink.put("aoe_offset", offset - start, currentCount);
        int second = (int) buffer.get();
        int version = (second >>> 4) & 0xF;
        sink.put("aoeversion", version, currentCount);
        if (1 == version) {
            int flags = (second & 0xF);
            // Bit 0x8 of the flags nibble marks a response. Response operations get a "_response"
            // suffix, for example "read_response".
            boolean response = ((8 & flags) != 0);
            buffer.get(); // err - Error
            short major = buffer.getShort(); // dev - Major device/shelf number
            byte minor = buffer.get(); // minor - Minor device/slot number
            String aoemajor = "e" + Integer.toString(unsignedShort(major));
            String aoeminor = Integer.toString(unsignedByte(minor));
            String target = aoemajor + '.' + aoeminor;
            sink.put("aoetarget", target, currentCount);
            byte command = buffer.get();
            buffer.getInt(); // tag
            String aoecmd = null;
            // Command 0 reads the ATA header's first byte (bit 0 set means write) and the ATA
            // command byte. Commands above 3 leave aoecmd null, so no operation is recorded.
            switch(command) {
                case 0:  // ATA command
                    byte aflag = buffer.get();
                    boolean write = ((aflag & 1) != 0);
                    aoecmd = write ? "write" : "read";
                    buffer.getShort(); // error/feature and sector count
                    byte atacmd = buffer.get();
                    sink.put("aoeatacmd", unsignedByte(atacmd), currentCount);
                    break;
                case 1:  // config query / set
                    aoecmd = "query";
                    break;
                case 2:  aoecmd = "macmask"; break;
                case 3:  aoecmd = "resrel"; break;
            }
            if(aoecmd !=null) {
                if(response) aoecmd+="_response";
                sink.put("aoeoperation", aoecmd, currentCount);
            }
        }
    }

    /**
     * Skips 12 bytes and reads 2 more to reach the frame header. It splits the first header byte
     * into routing (high nibble) and information (low nibble), then reads the destination, a
     * priority byte and the source. Only routing 0 with information 6 moves on to the payload and
     * maps type 5 or 8 to a next layer.
     */
    private void decodeFc(int currentCount) {
        int offset = buffer.position();
        stack.add("fc");
        sink.put("fc_offset", offset - start, currentCount);
        buffer.position(buffer.position() + 12);
        short eofq = (short) buffer.getShort();
        byte b1 = (byte) buffer.get();
        int routing = (b1 >>> 4) & 0xF;
        int info = (b1 & 0xF);
        FcAddress destination = new FcAddress(buffer);
        byte b5 = (byte) buffer.get();
        int csctlPriority = ((b5) & 0xFF);
        FcAddress source = new FcAddress(buffer);
        sink.put("fcsource", source, currentCount);
        sink.put("fcdestination", destination, currentCount);
        if (routing == 0) {
            byte type = buffer.get();
            sink.put("fcddtype", unsignedByte(type), currentCount);
            if (info == 6) {
                // Takes the rest of the fixed frame header after the type byte as 15 bytes, which
                // lands on the payload.
                buffer.position(buffer.position() + 15);
                switch (type) {
                    case 5:  protocol = Protocol.FCIP; break;
                    case 8:  protocol = Protocol.FCP; break;
                    default: protocol = Protocol.UNKNOWN;
                }
            } else protocol = Protocol.UNKNOWN;
        } else {
            protocol = Protocol.UNKNOWN;
        }
    }

    /**
     * Maps a SCSI operation code (0-255) to a short name. Codes not listed return null, and
     * callers then record only the number.
     */
    public static String scsiOpName(int op) {
        String opName = null;
        switch (op) {
            case 0:
                opName = "TESTUNITRDY";
                break;
            case 0x03:
                opName = "REQSENSE";
                break;
            case 0x04:
                opName = "FORMATUNIT";
                break;
            case 0x07:
                opName = "REASSIGNBLKS";
                break;
            case 0x08:
                opName = "READ6";
                break;
            case 0x0A:
                opName = "WRITE6";
                break;
            case 0x12:
                opName = "INQUIRY";
                break;
            case 0x15:
                opName = "MODESELECT6";
                break;
            case 0x16:
                opName = "RESERVE6";
                break;
            case 0x17:
                opName = "RELEASE6";
                break;
            case 0x18:
                opName = "COPY";
                break;
            case 0x1A:
                opName = "MODESENSE6";
                break;
            case 0x1B:
                opName = "STARTSTOPUNIT";
                break;
            case 0x1C:
                opName = "RCVDIAGRESULTS";
                break;
            case 0x1D:
                opName = "SENDDIAG";
                break;
            case 0x1E:
                opName = "PREVMEDREMOVAL";
                break;
            case 0x25:
                opName = "READCAPACITY10";
                break;
            case 0x28:
                opName = "READ10";
                break;
            case 0x2A:
                opName = "WRITE10";
                break;
            case 0x2B:
                opName = "SEEK10";
                break;
            case 0x2E:
                opName = "WRITENVERIFY10";
                break;
            case 0x2F:
                opName = "VERIFY10";
                break;
            case 0x33:
                opName = "SETLIMITS10";
                break;
            case 0x34:
                opName = "PREFETCH10";
                break;
            case 0x35:
                opName = "SYNCCACHE10";
                break;
            case 0x36:
                opName = "LOCKUNLKCACHE10";
                break;
            case 0x37:
                opName = "READDEFDATA10";
                break;
            case 0x39:
                opName = "COMPARE";
                break;
            case 0x3A:
                opName = "COPY_AND_VERIFY";
                break;
            case 0x3B:
                opName = "WRITEBUFFER";
                break;
            case 0x3C:
                opName = "READBUFFER";
                break;
            case 0x3E:
                opName = "READLONG";
                break;
            case 0x3F:
                opName = "WRITELONG";
                break;
            case 0x40:
                opName = "CHANGE_DEF";
                break;
            case 0x41:
                opName = "WRITESAME10";
                break;
            case 0x4C:
                opName = "LOGSELECT";
                break;
            case 0x4D:
                opName = "LOGSENSE";
                break;
            case 0x50:
                opName = "XDWRITE10";
                break;
            case 0x51:
                opName = "XPWRITE10";
                break;
            case 0x52:
                opName = "XDREAD10";
                break;
            case 0x53:
                opName = "XDWRITEREAD10";
                break;
            case 0x55:
                opName = "MODESELECT10";
                break;
            case 0x56:
                opName = "RESERVE10";
                break;
            case 0x57:
                opName = "RELEASE10";
                break;
            case 0x5A:
                opName = "MODESENSE10";
                break;
            case 0x5E:
                opName = "PERSRESVIN";
                break;
            case 0x5F:
                opName = "PERSRESVOUT";
                break;
            case 0x7F:
                opName = "VARLENCDB";
                break;
            case 0x80:
                opName = "XDWRITEEXTD16";
                break;
            case 0x81:
                opName = "REBUILD16";
                break;
            case 0x83:
                opName = "EXTCOPY";
                break;
            case 0x84:
                opName = "RCVCOPYRESULTS";
                break;
            case 0x86:
                opName = "ACCESS_CNTRL_IN";
                break;
            case 0x87:
                opName = "ACCESS_CNTRL_OUT";
                break;
            case 0x88:
                opName = "READ16";
                break;
            case 0x8A:
                opName = "WRITE16";
                break;
            case 0x8E:
                opName = "WRITENVERIFY16";
                break;
            case 0x8F:
                opName = "VERIFY16";
                break;
            case 0x90:
                opName = "PREFETCH16";
                break;
            case 0x91:
                opName = "SYNCCACHE16";
                break;
            case 0x92:
                opName = "LOCKUNLKCACHE16";
                break;
            case 0x93:
                opName = "WRITESAME16";
                break;
            case 0x9E:
                opName = "SERVICEACTIONIN16";
                break;
            case 0xA0:
                opName = "REPORTLUNS";
                break;
            case 0xA3:
                opName = "REPORTDEVICEID";
                break;
            case 0xA4:
                opName = "SETDEVICEID";
                break;
            case 0xA8:
                opName = "READ12";
                break;
            case 0xAA:
                opName = "WRITE12";
                break;
            case 0xAE:
                opName = "WRITENVERIFY12";
                break;
            case 0xAF:
                opName = "VERIFY12";
                break;
            case 0xB3:
                opName = "SETLIMITS12";
                break;
            case 0xB7:
                opName = "READDEFDATA12";
                break;
        }
        return opName;
    }

    /**
     * Reads an FCP command. It skips 12 bytes to the CDB and records its first byte as the
     * operation code, plus the name when scsiOpName knows it. Decoding ends here.
     */
    private void decodeScsi(int currentCount) {
        int start = buffer.position();
        protocol = Protocol.UNKNOWN;
        short flags = (short) buffer.getShort();
        buffer.position(buffer.position() + 10);
        byte op = (byte) buffer.get();
        String opName = scsiOpName(unsignedByte(op));
        sink.put("scsiop", unsignedByte(op), currentCount);
        if (opName != null) sink.put("scsiopname", opName, currentCount);
        sink.put("requests", Codec.requestCount);
    }

    /**
     * Reads a 4-byte tag that sits between the MAC addresses and the etherType. The first half
     * holds a direction flag, a pointer flag and a 14-bit destination VIF. The second holds a
     * looped flag, a reserved flag, a 2-bit version and a 12-bit source VIF. decodeEthernetPayload
     * then reads the real etherType under the same index.
     */
    private void decodeVntag(int currentCount) {
        int offset = buffer.position();
        short hdr1 = (short) buffer.getShort();
        short hdr2 = (short) buffer.getShort();
        stack.add("vntag");
        sink.put("vntag_offset", offset - start, currentCount);
        sink.put("vntagdir", ((hdr1) & 0x8000) != 0, currentCount); // pktHasBeenSentOnPhysicalLinkByHost
        sink.put("vntagptr", ((hdr1) & 0x4000) != 0, currentCount); // isoVIFListFollowsVNTag
        sink.put("vntagvifdst", ((hdr1) & 0x3FFF), currentCount); // dest VIF
        sink.put("vntaglooped", ((hdr2) & 0x8000) != 0, currentCount); // pktHasLookedBackToHost
        sink.put("vntagreserved", ((hdr2) & 0x4000) != 0, currentCount); // reserved
        sink.put("vntagversion", ((hdr2 >>> 12) & 3), currentCount); // format version
        sink.put("vntagvifsrc", (hdr2 & 0xFFF), currentCount); // source VIF
        decodeEthernetPayload(currentCount);
    }

    /**
     * Consumes nothing and ends decoding, so FCIP layers add no fields and no stack entry.
     */
    private void decodeFcip(int currentCount) {
        int start = buffer.position();
        protocol = Protocol.UNKNOWN;
    }

    /**
     * Decodes an InfiniBand local route header: VL plus a link version nibble that must be 0, SL
     * plus a 2-bit next-header code, 16-bit destination and source LIDs, and an 11-bit packet
     * length in 4-byte words (16 gives iblrbytes 64). The next-header code selects raw, IPv6, base
     * transport or global route header.
     */
    private void decodeIblr(int currentCount) {
        int offset = buffer.position();
        byte field = (byte) buffer.get();
        if((field&0xF)!=0) {
            protocol = Protocol.UNKNOWN;
            return;
        }
        byte next = (byte) buffer.get();
        int destination = unsignedShort(buffer.getShort());
        short length = (short) buffer.getShort();
        int source = unsignedShort(buffer.getShort());
        int lnh = (next&0x3);
        length &= 0x7FF;
        stack.add("iblr");
        sink.put("iblr_offset", offset - start, currentCount);
        sink.put("iblrvl", (field>>>4)&0xF, currentCount);
        sink.put("iblrsl", (next>>>4)&0xF, currentCount);
        sink.put("iblrsource", source, currentCount);
        sink.put("iblrdestination", destination, currentCount);
        sink.put("iblrlnh", lnh, currentCount);
        sink.put("iblrbytes", length*4, currentCount);
        switch(lnh) {
        case 0:
            // A raw packet carries a 2-byte field that must be zero, followed by an etherType.
            int one = unsignedShort(buffer.getShort());
            int ethertype = unsignedShort(buffer.getShort());
            if(one==0) {
                sink.put("iblrethertype", ethertype, currentCount);
                switch(ethertype) {
                    case 0x0800: protocol=Protocol.IPv4; break;
                    case 0x0806: protocol=Protocol.ARP; break;
                    case 0x86DD: protocol=Protocol.IPv6; break;
                    default:     protocol=Protocol.UNKNOWN;
                }
            } else protocol=Protocol.UNKNOWN;
            break;
        case 1: 
            // IPv6
            protocol = Protocol.IPv6;
            break;
        case 2: 
            protocol = Protocol.IBBT;
            break;
        case 3: 
            protocol = Protocol.IBGR;
            break;
        default: protocol = Protocol.UNKNOWN;
        }
    }

    /**
     * Decodes a global route header. The first word holds a 4-bit version, 8-bit traffic class and
     * 20-bit flow label; then come payload length, next header and hop limit, then source and
     * destination GIDs. Only next header 0x1B continues, to the base transport header.
     */
    private void decodeIbgr(int currentCount) {
        int offset = buffer.position();
        int ver_class_flow = buffer.getInt();
        short paylen = (short) buffer.getShort();
        byte nxtHdr = (byte) buffer.get();
        byte hopLmt = (byte) buffer.get();
        GidAddress sgid = new GidAddress(buffer);
        GidAddress dgid = new GidAddress(buffer);
        stack.add("ibgr");
        sink.put("ibgr_offset", offset - start, currentCount);
        sink.put("ibgripver", (ver_class_flow >>> 28)&0xF, currentCount);
        sink.put("ibgrtclass", (ver_class_flow >>> 20)&0xFF, currentCount);
        sink.put("ibgrlabel", ver_class_flow&0xFFFFF, currentCount);
        sink.put("ibgrpaylen", unsignedShort(paylen), currentCount);
        sink.put("ibgrnxthdr", unsignedByte(nxtHdr), currentCount);
        sink.put("ibgrhoplimit", unsignedByte(hopLmt), currentCount);
        sink.put("ibgrsgid", sgid, currentCount);
        sink.put("ibgrdgid", dgid, currentCount);
        if(nxtHdr == 0x1B) protocol = Protocol.IBBT;
        else protocol = Protocol.UNKNOWN;
    }

    /**
     * Names an InfiniBand opcode by its low 5 bits, so each transport gets the same name. Example:
     * 0x64 has low bits 4 and gives "SEND".
     */
    static String ibOpcodeName(int o) {
        switch(o&0x1F) {
            case 0x0: case 0x1: case 0x2: case 0x3: case 0x4: case 0x5: return "SEND"; 
            case 0x6: case 0x7: case 0x8: case 0x9: case 0xA: case 0xB: return "RDMA_WRITE"; 
            case 0xC: case 0xD: case 0xE: case 0xF: case 0x10: return "RDMA_READ"; 
            case 0x11: case 0x12: return "ACK"; 
            case 0x13: return "SWAP"; 
            case 0x14: return "FETCHADD";
            case 0x15: return "RESYNC";
            default: return Integer.toString(o&0x1F);
        }
    }

    /**
     * Names the transport from bits 5-7 of the opcode; 0x64 gives 3, "UD". Values 6 and 7 come
     * back as numbers.
     */
    static String ibTransportName(int o) {
        switch((o>>>5)&0x7) {
            case 0x0: return "RC"; 
            case 0x1: return "UC"; 
            case 0x2: return "RD"; 
            case 0x3: return "UD"; 
            case 0x4: return "CNP"; 
            case 0x5: return "XRC"; 
            default: return Integer.toString((o>>>5)&0x7);
        }
    }

    /**
     * Decodes the 12-byte base transport header: opcode, a flags byte with a 4-bit version,
     * partition key, FECN/BECN with a 24-bit destination QP, and an ack bit with the PSN. It skips
     * the extended headers the opcode implies, then picks a management datagram, an IPoIB payload
     * or the end.
     */
    private void decodeIbbt(int currentCount) {
        int offset = buffer.position();
        int opCode = unsignedByte(buffer.get());
        byte byte5 = (byte)buffer.get();
        int tver = byte5&0xF;
        if(tver!=0) return;
        int pkey = unsignedShort(buffer.getShort());
        int destQp = buffer.getInt();
        int dqp = destQp&0xFFFFFF;
        int psn = buffer.getInt();
        stack.add("ibbt");
        sink.put("ibbt_offset", offset - start, currentCount);
        sink.put("ibbtopcode", opCode, currentCount);
        sink.put("ibbtse", (byte5&0x80)!=0, currentCount);
        sink.put("ibbtm", (byte5&0x40)!=0, currentCount);
        sink.put("ibbttver", tver, currentCount);
        sink.put("ibbtfecn", (destQp&0x80000000)!=0, currentCount);
        sink.put("ibbtbecn", (destQp&0x40000000)!=0, currentCount);
        sink.put("ibbtdestinationqp", dqp, currentCount);
        sink.put("ibbtack", (psn&0x80000000)!=0, currentCount);
        sink.put("ibbtoptransport", ibTransportName(opCode), currentCount);
        sink.put("ibbtopname", ibOpcodeName(opCode), currentCount);
        // skip the extended transport headers that follow the base header
        switch(opCode) {
            // Each case lists the extended headers for its opcode in wire order, and each helper
            // consumes a fixed size. skipKey, skipIntField, skipIntField3 and skipXrcHeader take 4
            // bytes; skipIntField2 takes 8; decodeAeth 4; skipLong 8; decodeRdmaLength 16;
            // skipExtendedHeader 28. Example: 0x64 consumes 8 bytes through skipIntField2 and
            // records the source QP. Opcodes not listed consume nothing.
            case 0x3:
            case 0x5:
            case 0x9:
            case 0x23:
            case 0x25:
            case 0x29:
                skipKey(currentCount);
                break;
            case 0x6:
            case 0xA:
            case 0xC:
            case 0x26:
            case 0x2A:
                decodeRdmaLength(currentCount);
                break;
            case 0xB:
            case 0x2B:
                decodeRdmaLength(currentCount);
                skipKey(currentCount);
                break;
            case 0xD:
            case 0xF:
            case 0x10:
            case 0x11:
            case 0xAD:
            case 0xAF:
            case 0xB0:
            case 0xB1:
                decodeAeth(currentCount);
                break;
            case 0x12:
            case 0xB2:
                decodeAeth(currentCount);
                skipLong(currentCount);
                break;
            case 0x13:
            case 0x14:
                skipExtendedHeader(currentCount);
                break;
            case 0x16:
            case 0x17:
                skipIntField(currentCount);
                break;
            case 0x40:
            case 0x41:
            case 0x42:
            case 0x47:
            case 0x48:
            case 0x55:
                skipIntField3(currentCount);
                skipIntField2(currentCount);
                break;
            case 0x43:
            case 0x49:
                skipIntField3(currentCount);
                skipIntField2(currentCount);
                skipKey(currentCount);
                break;
            case 0x46:
            case 0x4a:
            case 0x4c:
                skipIntField3(currentCount);
                skipIntField2(currentCount);
                decodeRdmaLength(currentCount);
                break;
            case 0x4b:
                skipIntField3(currentCount);
                skipIntField2(currentCount);
                decodeRdmaLength(currentCount);
                skipKey(currentCount);
                break;
            case 0x4d:
            case 0x4f:
            case 0x50:
            case 0x51:
                skipIntField3(currentCount);
                decodeAeth(currentCount);
                break;
            case 0x4e:
                skipIntField3(currentCount);
                break;
            case 0x52:
                skipIntField3(currentCount);
                decodeAeth(currentCount);
                skipLong(currentCount);
                break;
            case 0x53:
            case 0x54:
                skipIntField3(currentCount);
                skipIntField2(currentCount);
                skipExtendedHeader(currentCount);
                break;
            case 0x64:
                skipIntField2(currentCount);
                break;
            case 0x65:
                skipIntField2(currentCount);
                skipKey(currentCount);
                break;
            case 0xA0:
            case 0xA1:
            case 0xA2:
            case 0xA4:
            case 0xA7:
            case 0xA8:
                skipXrcHeader(currentCount);
                break;
            case 0xA3:
            case 0xA5:
            case 0xA9:
                skipXrcHeader(currentCount);
                skipKey(currentCount);
                break;
            case 0xA6:
            case 0xAA:
            case 0xAC:
                skipXrcHeader(currentCount);
                decodeRdmaLength(currentCount);
                break;
            case 0xAB:
                skipXrcHeader(currentCount);
                decodeRdmaLength(currentCount);
                skipKey(currentCount);
                break;
            case 0xB3:
            case 0xB4:
                skipXrcHeader(currentCount);
                skipExtendedHeader(currentCount);
                break;
            case 0xB6:
            case 0xB7:
                skipXrcHeader(currentCount);
                skipIntField(currentCount);
                break;
        }
        // Destination QP 0 or 1 is treated as management traffic. Otherwise only opcode 0x64 is
        // read as IPoIB: a 2-byte etherType, then a reserved word that must be zero.
        if(dqp==0x01 || dqp == 0x00) {
            protocol = Protocol.IBMAD;
        } else if(opCode==0x64) {
            // IPoIB
            int proto = unsignedShort(buffer.getShort());
            int reserved = unsignedShort(buffer.getShort());
            if(reserved!=0) {
                protocol = Protocol.UNKNOWN;
                return;
            }
            switch(proto) {
                case 0x0800: protocol=Protocol.IPv4; break;
                case 0x0806: protocol=Protocol.ARP; break;
                case 0x86DD: protocol=Protocol.IPv6; break;
                default:     protocol=Protocol.UNKNOWN;
            }
        } else {
            protocol = Protocol.UNKNOWN;
        }
    }

    /**
     * The int parameter of this and the following helpers is the layer count passed in as
     * currentCount, used as the sink index, not a buffer offset.
     */
    private void skipKey(int offset) {
        // skip remote key
        int remoteKey = buffer.getInt();
    }

    private void skipIntField3(int offset) {
        // skip reserved field
        int reserved = buffer.getInt();
    }

    /**
     * Reads 8 bytes: a 4-byte key, then a word whose low 24 bits are the source QP, which is
     * recorded.
     */
    private void skipIntField2(int offset) {
        // skip balance key
        int balanceKey = buffer.getInt();
        int field = buffer.getInt();
        int sourceQp = field&0xFFFFFF;
        sink.put("ibbtsourceqp", sourceQp, offset);
    }

    /**
     * Reads 16 bytes: an 8-byte virtual address, a 4-byte key and the 4-byte DMA length, which is
     * recorded as unsigned.
     */
    private void decodeRdmaLength(int offset) {
        // skip remaining virtual address
        long va = buffer.getLong();
        // skip un-needed steering tag
        int stag = buffer.getInt();
        int dmaLen = buffer.getInt();
            sink.put("ibbtrdmalen", unsignedInt(dmaLen), offset);
    }

    /**
     * Consumes 28 bytes in four fields and records nothing.
     */
    private void skipExtendedHeader(int offset) {
        // skip remote virtual address
        long remoteVirtualAddress = buffer.getLong();
        // skip remote key
        int remoteKey = buffer.getInt();
        // skip swap or add data
        long swapData = buffer.getLong();
        // skip compare field
        long compareData = buffer.getLong();
    }

    /**
     * Names the NAK code carried in the low 5 bits of an AETH syndrome. Codes above 4 come back as
     * numbers.
     */
    private String ibNakName(int v) {
        switch(v) {
            case 0: return "PSN_SEQ_ERR";
            case 1: return "INVALID_REQ";
            case 2: return "REMOTE_ACCESS_ERR";
            case 3: return "REMOTE_OPER_ERR";
            case 4: return "INVALID_RD_REQ";
            default: return Integer.toString(v);
        }
    }

    /**
     * RNR timer table indexed by the 5-bit value from the AETH syndrome. Its 32 entries cover
     * indices 0-31, so every value decodeAeth passes has an entry. Index 0 holds the largest
     * value; the rest rise from 0.01 at index 1.
     */
    private static final float rnrDelays[] = {
        655.36f,
        0.01f,
        0.02f,
        0.03f,
        0.04f,
        0.06f,
        0.08f,
        0.12f,
        0.16f,
        0.24f,
        0.32f,
        0.48f,
        0.64f,
        0.96f,
        1.28f,
        1.92f,
        2.56f,
        3.84f,
        5.12f,
        7.68f,
        10.24f,
        15.36f,
        20.48f,
        30.72f,
        40.96f,
        61.44f,
        81.92f,
        122.88f,
        163.84f,
        245.76f,
        327.68f,
        491.52f    
    };

    private float rnrDelay(int v) {
        return rnrDelays[v];
    }

    /**
     * Reads the 4-byte AETH and uses its top byte: bits 5-6 pick the kind and the low 5 bits give
     * its value. Example 0x61: kind 3, value 1, recorded as NAK "INVALID_REQ". Kind 1 records an
     * RNR delay from rnrDelays, and kind 2 records nothing.
     */
    private void decodeAeth(int offset) {
        int aeth = buffer.getInt();
        int val = 0xff & (aeth >>> 24);
        int low = val&0x1F;
        switch((val>>>5)&0x3) {
            case 0:
                // An ACK whose value is 0x1F is not recorded.
                if(low!=0x1F) sink.put("ibbtaethack", low, offset);
                break;
            case 0x1:
                sink.put("ibbtaethrnrnak", rnrDelay(low), offset);
                break;
            case 0x2:
                break;
            case 0x3:
                sink.put("ibbtaethnak", ibNakName(low), offset);
                break;
        }
    }

    private void skipLong(int offset) {
        // skip remaining response field
        long remaining = buffer.getLong();
    }

    private void skipIntField(int offset) {
        int field = buffer.getInt();
    }

    private void skipXrcHeader(int offset) {
        // skip XRC extended transport header
        buffer.getInt();
    }

    /**
     * Names a management class; 0x01 and 0x81 both give "Subn". Unlisted classes come back as
     * numbers.
     */
    private String ibMgmtClassName(int v) {
        switch(v) {
            case 0x01: return "Subn";    // Subnet management agent
            case 0x03: return "SubnAdm"; // Subnet Administrator agent
            case 0x04: return "Perf";    // Performance management agent
            case 0x05: return "BW";      // Baseboard management
            case 0x06: return "DevMgt";  // Device management agent
            case 0x07: return "ComMgt";  // Communication management agent
            case 0x08: return "SNMP";    // SNMP tunnelling agent
            case 0x81: return "Subn";    // Subnet management agent, direct routed
            default: return Integer.toString(v);
        }
    }

    private String mgmtMethodName(int v) {
        switch(v) {
            case 0x01: return "Get";
            case 0x02: return "Set";
            case 0x03: return "Send";
            case 0x05: return "Trap";
            case 0x06: return "Report";
            case 0x07: return "TrapResp";
            case 0x81: return "GetResp";
            case 0x86: return "ReportResp";
            default: return Integer.toString(v);
        }
    }

    /**
     * Reads the management datagram's common header: base version (must be 1), class, class
     * version, method, and a status word that is consumed but not recorded. Decoding always ends
     * here.
     */
    private void decodeIbmad(int currentCount) {
        byte base_version = (byte)buffer.get();
        if(base_version!=0x01) {
            protocol = Protocol.UNKNOWN;
            return;
        }
        int mclass = unsignedByte(buffer.get());
        int class_version = unsignedByte(buffer.get());
        int method = unsignedByte(buffer.get());
        int status = unsignedShort(buffer.getShort());
        stack.add("ibmad");
        sink.put("ibmadmgmtclass", mclass, currentCount);
        sink.put("ibmadmgmtclassname", ibMgmtClassName(mclass), currentCount);
        sink.put("ibmadclassversion", class_version, currentCount);
        sink.put("ibmadmethod", method, currentCount);
        sink.put("ibmadmethodname", mgmtMethodName(method), currentCount);
        protocol = Protocol.UNKNOWN;
    }

    /**
     * Names a UET operation code from its 6-bit value. Only 0x0-0xF and 0x3F are listed; other
     * values come back as numbers.
     */
    static String rdmaOpName(int op) {
        switch(op) {
            case 0x0: return "NO_OP"; 
            case 0x1: return "WRITE";
            case 0x2: return "READ";
            case 0x3: return "ATOMIC";
            case 0x4: return "FETCHING_ATOMIC";
            case 0x5: return "SEND";
            case 0x6: return "RENDEZVOUS_SEND";
            case 0x7: return "DATAGRAM_SEND";
            case 0x8: return "DEFERRABLE_SEND";
            case 0x9: return "TAGGED_SEND";
            case 0xA: return "RENDEZVOUS_TSEND";
            case 0xB: return "DEFERRABLE_TSEND";
            case 0xC: return "DEFERRABLE_RTR";
            case 0xD: return "TSEND_ATOMIC";
            case 0xE: return "TSEND_FETCH_ATOMIC";
            case 0xF: return "MSG_ERROR";
            case 0x3F: return "OP_EXTENDED";
            default: return Integer.toString(op);
        }
    }

    /**
     * Used instead of rdmaOpName when the next header marks a response.
     */
    static String uetResponseName(int op) {
        switch(op) {
            case 0x0: return "DEFAULT_RESPONSE"; 
            case 0x1: return "RESPONSE";
            case 0x2: return "RESONSE_W_DATA";
            case 0x3: return "NO_RESPONSE";
            default: return Integer.toString(op);
        }
    }	

    /**
     * Names a completion status. Values 37-61, and values above 62, come back as numbers.
     */
    static String completionStatusName(int field) {
        switch(field) {
            case 0: return "NULL";
            case 1: return "OK";
            case 2: return "BAD_GENERATION";
            case 3: return "DISABLED";
            case 4: return "DISABLED_GEN";
            case 5: return "NO_MATCH";
            case 6: return "UNSUPPORTED_OP";
            case 7: return "UNSUPPORTED_SIZE";

            case 8: return "AT_INVALID";
            case 9: return "AT_PERM";
            case 10: return "AT_ATS_ERROR";
            case 11: return "AT_NO_TRANS";
            case 12: return "AT_OUT_OF_RANGE";
            case 13: return "HOST_POISONED";
            case 14: return "HOST_UNSUCCESS_CMPL";

            case 15: return "AMO_UNSUPPORTED_OP";
            case 16: return "AMO_UNSUPPORTED_DT";
            case 17: return "AMO_UNSUPPORTED_SIZE";
            case 18: return "AMO_FP_UNALIGNED";
            case 19: return "AMO_FP_NAN";
            case 20: return "AMO_FP_UNDERFLOW";
            case 21: return "AMO_FP_OVERFLOW";
            case 22: return "AMO_FP_INEXACT";
            case 23: return "PERM_VIOLATION";
            case 24: return "OP_VIOLATION";
            case 25: return "BAD_INDEX";
            case 26: return "BAD_PID";
            case 27: return "BAD_JOB_ID";
            case 28: return "BAD_MKEY";
            case 29: return "BAD_ADDR";
            case 30: return "CANCELLED";
            case 31: return "UNDELIVERABLE";
            case 32: return "UNCOR";
            case 33: return "UNCOR_TRNSNT";
            case 34: return "TOO_LONG";
            case 35: return "INITIATOR_ERROR";
            case 36: return "DROPPED";
            case 62: return "EXTENDED";
            default: return Integer.toString(field);
        }
    }	

    /**
     * Names the 5-bit prolog type read by decodeUet. Types 0 and 15 and above come back as
     * numbers.
     */
    static String uetPrologTypeName(int field) {
        switch(field) {
            case 0x01: return "TSS";
            case 0x02: return "RUD_REQ";
            case 0x03: return "ROD_REQ";
            case 0x04: return "RUDI_REQ";
            case 0x05: return "RUDI_RESP";
            case 0x06: return "UUD_REQ";
            case 0x07: return "ACK";
            case 0x08: return "ACK_CC";
            case 0x09: return "ACK_CCX";
            case 0x0A: return "NACK";
            case 0x0B: return "CP";
            case 0x0C: return "NACK_CCX";
            case 0x0D: return "RUD_CC_REQ";
            case 0x0E: return "ROD_CC_REQ";
            default: return Integer.toString(field);
        }
    }	

    /**
     * Names the 4-bit next-header value from the prolog. Only 0-6 are listed.
     */
    static String uetNxtHdrName(int field) {
        switch(field) {
            case 0: return "HDR_NONE";
            case 1: return "HDR_REQUEST_SMALL";
            case 2: return "HDR_REQUEST_MEDIUM";
            case 3: return "HDR_REQUEST_STD";
            case 4: return "HDR_RESPONSE";
            case 5: return "HDR_RESPONSE_DATA";
            case 6: return "HDR_RESPONSE_DATA_SMALL";
            default: return Integer.toString(field);
        }
    }

    static String uetNakCodeName(int field) {
        switch(field) {
            case 0x01: return "TRIMMED";     
            case 0x02: return "TRIMMED_LASTHOP";     
            case 0x03: return "TRIMMED_ACK";     
            case 0x04: return "NO_PDC_AVAIL";     
            case 0x05: return "NO_CCC_AVAIL";     
            case 0x06: return "NO_BITMAP";     
            case 0x07: return "NO_PKT_BUFFER";     
            case 0x08: return "NO_GTD_DEL_AVAIL";     
            case 0x09: return "NO_SES_MSG_AVAIL";     
            case 0x0A: return "NO_RESOURCE";     
            case 0x0B: return "PSN_OOR_WINDOW";     
            case 0x0D: return "ROD_OOO";     
            case 0x0E: return "INV_DPDCID";     
            case 0x0F: return "PDC_HDR_MISMATCH";   
            case 0x10: return "CLOSING";   
            case 0x11: return "CLOSING_IN_ERR";   
            case 0x12: return "PKT_NOT_RCVD";   
            case 0x13: return "GTD_RESP_UNAVAIL";   
            case 0x14: return "ACK_WITH_DATA";   
            case 0x15: return "INVALID_SYN";     
            case 0x16: return "PDC_MODE_MISMATCH";     
            case 0x17: return "NEW_START_PSN";   
            case 0x18: return "RCVD_SES_PROCG";   
            case 0x19: return "UNEXP_EVENT";   
            case 0x1A: return "RCVR_INFER_LOSS";   
            case 0xFD: return "EXP_NACK_NORMAL";
            case 0xFE: return "EXP_NACK_ERR";
            case 0xFF: return "EXP_NACK_FATAL";
            default: return Integer.toString(field);
        }
    }

    /**
     * The skip helpers consume a fixed number of bytes after the two-byte prolog and record
     * nothing. This one and skipUetShort take 10 bytes, skipUetHeaderExt 14, skipUetSmall 6,
     * skipUetAck 2, skipUetLarge 30 and skipUetLarger 46.
     */
    private void skipUetHeader(int offset, int prologCode) {
        short sword1 = (short) buffer.getShort();
        int dfields = buffer.getInt();
        short sword2 = (short) buffer.getShort();
        short sword3 = (short) buffer.getShort();
    }

    private void skipUetHeaderExt(int offset, int prologCode) {
        skipUetHeader(offset, prologCode);
        int dfields = buffer.getInt();
    }

    private void skipUetShort(int offset, int prologCode) {
        short sword1 = (short) buffer.getShort();
        int dfields = buffer.getInt();
        short sword2 = (short) buffer.getShort();
        short sword3 = (short) buffer.getShort();
    }

    private void skipUetLarge(int offset, int prologCode) {
        short sword1 = (short) buffer.getShort();
        int dfields = buffer.getInt();
        short sword2 = (short) buffer.getShort();
        short sword3 = (short) buffer.getShort();
        sword2 = (short) buffer.getShort();
        sword3 = (short) buffer.getShort();
        long hfield = buffer.getLong();
        hfield = buffer.getLong();
    }

    private void skipUetLarger(int offset, int prologCode) {
        skipUetLarge(offset, prologCode);
        long hfield = buffer.getLong();
        hfield = buffer.getLong();
    }

    /**
     * Handles a control prolog. It consumes 14 bytes and uses the prolog's 4-bit next-header
     * field, passed as flagbits, as the control type. Type 7 records the top 24 bits of the last
     * word as the credit, and type 8 records the low 24 bits as the target. Types above 9 record
     * nothing.
     */
    private void decodeUetControl(int offset, int flagbits, int prologCode) {
        short sword1 = (short) buffer.getShort();
        int dfields = buffer.getInt();
        short sword2 = (short) buffer.getShort();
        short sword3 = (short) buffer.getShort();
        dfields = buffer.getInt();
        int value = 0xFFFFFF & (dfields>>>8);
        switch(flagbits) {
            case 0x00: sink.put("uetctltype", "CREDIT", offset); break;
            case 0x01: sink.put("uetctltype", "ACK_REQUEST", offset); break;
            case 0x02: sink.put("uetctltype", "CLEAR_CMD", offset); break;
            case 0x03: sink.put("uetctltype", "CLEAR_REQ", offset); break;
            case 0x04: sink.put("uetctltype", "CLOSE_CMD", offset); break;
            case 0x05: sink.put("uetctltype", "CLOSE_REQ", offset); break;
            case 0x06: sink.put("uetctltype", "PROBE", offset); break;
            case 0x07: sink.put("uetctltype", "CREDIT", offset); 
                       sink.put("uetcredit", value, offset); 
                       break;
            case 0x08: sink.put("uetctltype", "CREDIT_REQUEST", offset); 
                       sink.put("uetcredittarget", 0x00FFFFFF&dfields, offset); 
                       break;
            case 0x09: sink.put("uetctltype", "NEGOTIATION", offset); break;
        }
    }

    private void skipUetSmall(int offset, int prologCode) {
        short sword1 = (short) buffer.getShort();
        int dfields = buffer.getInt();
    }

    /**
     * Reads 10 bytes: NAK code, flags, a 4-byte message number, a PDC id and a PSN offset. Only
     * the code and its name are recorded.
     */
    private void decodeUetNak(int offset, int prologCode) {
        int nakCode = unsignedByte(buffer.get());
        int flags = unsignedByte(buffer.get());
        int nakMsn = buffer.getInt();
        int nakPdcId = unsignedShort(buffer.getShort());
        int nakPsnOffset = unsignedShort(buffer.getShort());
        sink.put("uetnakcode", nakCode, offset); 
        sink.put("uetnakcodename", uetNakCodeName(nakCode), offset); 
    }

    private void decodeUetNakHeader(int offset, int prologCode) {
        decodeUetNak(offset, prologCode);
    }

    private void skipUetAck(int offset, int prologCode) {
        short sword1 = (short) buffer.getShort();
    }

    /**
     * Reads the 2-byte length of a small request header as uetreqbytes.
     */
    private void decodeUetRequestBytes(int offset) {
        int s = unsignedShort(buffer.getShort());
        sink.put("uetreqbytes", s, offset); 
    }

    private void decodeUetNop(int offset) {
    }

    /**
     * Consumes 38 bytes before the length either way: the start-of-message branch reads one 8-byte
     * field and the other branch reads two 4-byte fields. The following 4-byte word is recorded as
     * unsigned uetreqbytes.
     */
    private void decodeUetRdma(int offset, boolean som) {
        short sword1 = (short) buffer.getShort();
        int sword2 = buffer.getInt();
        sword1 = (short) buffer.getShort();
        sword1 = (short) buffer.getShort();
        long lword1 = buffer.getLong();
        int dword1 = buffer.getInt();
        long lword2 = buffer.getLong();
        if(som) {
            lword2 = buffer.getLong();
        } else {
            dword1 = buffer.getInt();
            dword1 = buffer.getInt();
        }
        long len = (unsignedInt(buffer.getInt()));
        sink.put("uetreqbytes", len, offset); 
    }

    /**
     * skipUetCommon, skipUetAckLarge and skipUetTwo consume 10, 18 and 10 bytes, for the response
     * next headers 4, 5 and 6.
     */
    private void skipUetCommon(int offset) {
        short sword1 = (short) buffer.getShort();
        int dfields = buffer.getInt();
        dfields = buffer.getInt();
    }

    private void skipUetAckLarge(int offset) {
        short sword1 = (short) buffer.getShort();
        int dfields = buffer.getInt(); 
        sword1 = (short) buffer.getShort();
        sword1 = (short) buffer.getShort();
        dfields = buffer.getInt(); 
        dfields = buffer.getInt();
    }

    private void skipUetTwo(int offset) {
        short sword1 = (short) buffer.getShort();
        int dfields = buffer.getInt();
        dfields = buffer.getInt();
    }

    /**
     * Decodes a UET packet. A 16-bit prolog holds a 5-bit type, a 4-bit next header and a 7-bit
     * code; 0x1180 gives type 2 (RUD_REQ), next header 3 and code 0. The type decides how many
     * bytes to skip, or which control or NAK decoder runs. If a next header follows, its opcode
     * and flag bytes and its body are read. Decoding always ends here.
     */
    private void decodeUet(int currentCount) {
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        short pword = (short)buffer.getShort();
        int prologType = (pword>>>11)&0x1F;
        int prologNextHeader = (pword>>>7)&0xF;
        int prologCode = pword&0x7F;
        stack.add("uet");
        sink.put("uet_offset", offset - start, currentCount);
        sink.put("uetprologtype", prologType, currentCount);
        sink.put("uetprologtypename", uetPrologTypeName(prologType), currentCount);
        switch(prologType) {
        // Types 0 and 1, the NAK and control types, and anything above 14 return here before the
        // next header is read, so they record no uetprolognxthdr.
        case 0 : return;
        case 1 : return;
        case 2 : case 3: skipUetHeader(currentCount, prologCode); break;
        case 4 : case 5: skipUetSmall(currentCount, prologCode); break;
        case 6 : skipUetAck(currentCount, prologCode); break;
        case 7 : skipUetShort(currentCount, prologCode); break;
        case 8 : skipUetLarge(currentCount, prologCode); break;
        case 9 : skipUetLarger(currentCount, prologCode); break;
        case 10: decodeUetNak(currentCount, prologCode); return;
        case 11: decodeUetControl(currentCount, prologNextHeader, prologCode); return;
        case 12: decodeUetNakHeader(currentCount, prologCode); return;
        case 13: case 14: skipUetHeaderExt(currentCount, prologCode); break;
        default: return;
        }
        sink.put("uetprolognxthdr", prologNextHeader, currentCount);
        sink.put("uetprolognxthdrname", uetNxtHdrName(prologNextHeader), currentCount);
        if(prologNextHeader==0) return;
        // Next headers 4-6 are responses, and for them the opcode is named with uetResponseName
        // instead of rdmaOpName.
        boolean response = (prologNextHeader==4 || prologNextHeader==5 || prologNextHeader==6);
        // The first byte holds two reserved bits that must be zero and a 6-bit opcode. The second
        // holds a 2-bit version that must be zero and six flag bits, from delivery-complete down
        // to start-of-message.
        int field = unsignedByte(buffer.get());
        int reserved = (field >>> 6)&0x3;
        if(reserved!=0) return;
        int opcode = field&0x3F;
        field = unsignedByte(buffer.get());
        int version = field >>> 6;
        if(version!=0) return;
        boolean delcon = (field&0x20)!=0;
        boolean ie = (field&0x10)!=0;
        boolean reliable = (field&0x8)!=0;
        boolean hd = (field&0x4)!=0;
        boolean endofmsg = (field&0x2)!=0;
        boolean startofmsg = (field&0x1)!=0;
        sink.put("uetver", version, currentCount);
        sink.put("uetopcode", opcode, currentCount);
        sink.put("uetopcodename", response? (Object) uetResponseName(opcode)
                                         :  (Object) rdmaOpName(opcode));
        sink.put("uetdc", delcon, currentCount);
        sink.put("uetie", ie, currentCount);
        sink.put("uetrel", reliable, currentCount);
        sink.put("uethd", hd, currentCount);
        sink.put("ueteom", endofmsg, currentCount);
        sink.put("uetsom", startofmsg, currentCount);
        sink.put("uetresp", response, currentCount);
        if(response) {
                sink.put("uetreturncode", field, currentCount); 
                sink.put("uetreturncodename", completionStatusName(field), currentCount); 
        }
        switch(prologNextHeader) {
            case 0: break;
            case 1: decodeUetRequestBytes(currentCount); break;
            case 2: decodeUetNop(currentCount); break; 
            case 3: decodeUetRdma(currentCount, startofmsg); break;
            case 4: skipUetCommon(currentCount); break;
            case 5: skipUetAckLarge(currentCount); break;
            case 6: skipUetTwo(currentCount); break;
        }
    } 

    /**
     * Reads the 8-byte ARP header and, when protocol addresses are 4-byte IPv4, the sender and
     * target addresses. Hardware type 1 with 6-byte hardware addresses gives MACs. Hardware type
     * 0x20 with 20-byte hardware addresses gives a word whose low 24 bits are the QP, then a GID.
     * Other combinations record only the header fields.
     */
    private void decodeArp(int currentCount) {
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        stack.add("arp");
        sink.put("requests", Codec.requestCount);
        sink.put("arp_offset", offset - start, currentCount);
        short hwType = (short) buffer.getShort();
        short prType = (short) buffer.getShort();
        byte hwLen = (byte)buffer.get();
        byte prLen = (byte)buffer.get();
        short op = (short) buffer.getShort();
        sink.put("arphardwaretype", unsignedShort(hwType), currentCount);
        sink.put("arpprotocoltype", unsignedShort(prType), currentCount);
        sink.put("arpoperation", unsignedShort(op), currentCount);
        if(prType == 0x0800 && prLen == 4) {           // IPv4
            switch(hwType) {
                case 0x01:                             // Ethernet
                    if(hwLen == 6) {
                        MacAddress sourcemac = new MacAddress(buffer);
                        Ipv4Address sourceip = new Ipv4Address(buffer);
                        MacAddress targetmac = new MacAddress(buffer);
                        Ipv4Address targetip = new Ipv4Address(buffer);
                        sink.put("arpmacsender", sourcemac, currentCount);
                        sink.put("arpipsender", sourceip, currentCount);
                        sink.put("arpmactarget", targetmac, currentCount);
                        sink.put("arpiptarget", targetip, currentCount);
                    }
                    break;
                case 0x20:                             // InfiniBand
                    if(hwLen == 20) {
                        int senderqp = buffer.getInt();
                        GidAddress sendergid = new GidAddress(buffer);
                        Ipv4Address sourceip = new Ipv4Address(buffer);
                        int targetqp = buffer.getInt();
                        GidAddress targetgid = new GidAddress(buffer);
                        Ipv4Address targetip = new Ipv4Address(buffer);
                        sink.put("arpibsenderqp",senderqp&0xFFFFFF, currentCount);
                        sink.put("arpibsendergid",sendergid, currentCount);
                        sink.put("arpipsender",sourceip, currentCount);
                        sink.put("arpibtargetqp",targetqp&0xFFFFFF, currentCount);
                        sink.put("arpibtargetgid",targetgid, currentCount);
                        sink.put("arpiptarget",targetip, currentCount);
                    }
                    break;
            }
        }
    }

    /**
     * Checks and decodes an IPv4 header: version 4, an IHL of at least 5 words, the fields,
     * options skipped by IHL, and a header checksum check before anything is recorded. Inside this
     * method the local protocol is the IP protocol byte, so the decoder state is written as
     * this.protocol.
     */
    private void decodeIpv4(int currentCount)
            throws Exception {
        int offset = buffer.position();
        byte b = (byte) buffer.get();
        int version = ((b >>> 4) & 0xF);
        if (version != 4) {
            protocol = Protocol.UNKNOWN;
            return;
        }
        // IHL counts 4-byte words. A first byte of 0x45 gives 5, a 20-byte header with no options.
        int ihl = (b) & 0xF;
        if (ihl < 5) {
            protocol = Protocol.UNKNOWN;
            return;
        }
        b = (byte) buffer.get();
        int tos = unsignedByte(b);
        // The type-of-service byte splits into a 6-bit DSCP and a 2-bit ECN; 0xB8 gives DSCP 46
        // and ECN 0.
        int diffserv = (tos >>> 2) & 0x3F;
        int ecn = (tos & 0x3);
        short s = (short) buffer.getShort();
        int totallen = unsignedShort(s);
        s = (short) buffer.getShort();
        int id = unsignedShort(s);
        s = (short) buffer.getShort();
        // The low 13 bits are the fragment offset and the top 3 bits the flags.
        int fragoffset = (s & 0x1FFF);
        int flags = (s >>> 13);
        b = (byte) buffer.get();
        int ttl = unsignedByte(b);
        b = (byte) buffer.get();
        int protocol = unsignedByte(b);
        s = (short) buffer.getShort();
        int checksum = unsignedShort(s);
        Ipv4Address ipsource = new Ipv4Address(buffer);
        Ipv4Address ipdestination = new Ipv4Address(buffer);
        if (ihl > 5) {
            // skip options
            for (int opt = 5; opt < ihl; opt++) {
                buffer.getInt();
            }
        }
        // verify the header checksum (ones' complement sum of 16 bit words)
        int skipto = buffer.position();
        // Re-reads the header from its start as big-endian 16-bit words, folds the carry into the
        // low 16 bits and requires the complement to be zero. A header with a correct checksum
        // sums to 0xFFFF, whose complement is 0. Any other result drops the layer without
        // recording it. The position ends back at skipto.
        buffer.position(offset);
        long sum = 0L;
        while (buffer.position() < skipto) {
            byte bHi = buffer.get();
            sum += (long) (0xff & (int) bHi) << 8;
            if (buffer.position() == skipto) break;
            byte bLo = buffer.get();
            sum += (long) (0xff & (int) bLo);
        }
        long hlen = (sum & 0xffffL) + (sum >> 16);
        long i = ~hlen & 0xffffL;
        if (i != 0L) {
            this.protocol = Protocol.UNKNOWN;
            return;
        }
        stack.add("ip");
        sink.put("ip_offset", offset - start, currentCount);
        sink.put("iptos", binaryString(unsignedByte((byte) tos), 8), currentCount);
        sink.put("ipecn", binaryString(ecn, 2), currentCount);
        sink.put("ipdscp", diffserv, currentCount);
        sink.put("ipdscpname", Codec.dscpName(diffserv), currentCount);
        sink.put("ipttl", ttl & 0xff, currentCount);
        sink.put("ipprotocol", protocol & 0xff, currentCount);
        sink.put("ipbytes", totallen, currentCount);
        sink.put("ipid", unsignedShort((short) id), currentCount);
        sink.put("ipflags", binaryString(flags, 3), currentCount);
        sink.put("ipfragoffset", fragoffset, currentCount);
        sink.put("ipsource", ipsource, currentCount);
        sink.put("ipdestination", ipdestination, currentCount);
        sink.put("ipoptionslength", (ihl - 5) * 4, currentCount);
        if (fragoffset > 0) {
            // a fragment other than the first won't carry the upper layer
            // headers, so stop here
            this.protocol = Protocol.UNKNOWN;
            return;
        }
        // Total length counts from the header start, so a 60-byte datagram at offset ends at
        // offset + 60. Transport decoders use this to bound the payload.
        payloadEnd = offset + totallen;
        switch (protocol) {
        case 0x04:
            this.protocol = Protocol.IPv4;
            break; // IP in IP
        case 0x06:
            this.protocol = Protocol.TCP;
            break; // TCP transport
        case 0x11:
            this.protocol = Protocol.UDP;
            break; // UDP transport
        case 0x29:
            this.protocol = Protocol.IPv6;
            break; // IPv6
        case 0x01:
            this.protocol = Protocol.ICMP;
            break; // ICMP
        case 0x2f:
            this.protocol = Protocol.GRE;
            break;  // GRE
        case 0x32:
            this.protocol = Protocol.ESP;
            break; // ESP
        default:
            this.protocol = Protocol.UNKNOWN;
            break;
        }
    }

    /**
     * Decodes the fixed IPv6 header and any extension headers, recording routing, fragment and
     * optional scitag details. It then picks the next layer from the final next-header value. The
     * version nibble is checked with an absolute get before the first word is consumed.
     */
    private void decodeIpv6(int currentCount) {
        int offset = buffer.position();
        int b = (int) buffer.get(buffer.position());
        int version = ((b >>> 4) & 0xF);
        if (version != 6) {
            protocol = Protocol.UNKNOWN;
            return;
        }
        // The first word holds the version, an 8-bit traffic class and a 20-bit flow label.
        // Example 0x6B812345: traffic class 0xB8, DSCP 46, ECN 0, flow label 0x12345.
        int s = (int) buffer.getInt();
        int trafficclass = (s >>> 20) & 0xFF;
        int diffserv = (trafficclass >>> 2) & 0x3F;
        int ecn = (trafficclass & 0x3);
        int flowLabel = (s & 0xFFFFF);
        int payloadlen = unsignedShort(buffer.getShort());
        b = buffer.get();
        int nextheader = unsignedByte((byte) b);
        b = buffer.get();
        int hoplimit = unsignedByte((byte) b);
        Ipv6Address sourceaddress = new Ipv6Address(buffer);
        Ipv6Address destaddress = new Ipv6Address(buffer);
        stack.add("ip6");
        sink.put("ip6_offset", offset - start, currentCount);
        sink.put("ip6tos", binaryString(trafficclass, 8), currentCount);
        sink.put("ip6ecn", binaryString(ecn, 2), currentCount);
        sink.put("ip6dscp", diffserv, currentCount);
        sink.put("ip6dscpname", Codec.dscpName(diffserv), currentCount);
        sink.put("ip6flowlabel", flowLabel, currentCount);
        sink.put("ip6ttl", hoplimit, currentCount);
        sink.put("ip6source", sourceaddress, currentCount);
        sink.put("ip6destination", destaddress, currentCount);
        sink.put("ip6bytes", payloadlen);
        // skip over any extension headers looking for same sorts of data as
        // above
        boolean isfragmented = false;
        ArrayList<Integer> headerlist = null;
        // Values treated as extension headers. Each pass records the value, reads that header's
        // next-header and length bytes, and leaves the position at the following header. The
        // values seen are recorded dash-joined, for example "0-44".
        while (nextheader == 0 ||
                nextheader == 43 ||
                nextheader == 44 ||
                nextheader == 51 ||
                nextheader == 60 ||

                nextheader == 135 ||
                nextheader == 139 ||
                nextheader == 140 ||
                nextheader == 253 ||
                nextheader == 254) {
            if (headerlist == null) headerlist = new ArrayList<Integer>();
            headerlist.add(nextheader);
            // Routing type 2 with length 2 and one segment left reads a reserved word and the home
            // address. Type 4 reads the last entry, flags and tag, then last + 1 addresses, then
            // skips length*8 - (last+1)*16 TLV bytes; length 4 with last entry 1 gives 0. Any
            // other type skips length*8 + 4, because 4 bytes of the 8-byte base were already read.
            if (nextheader == 43) {
                nextheader = unsignedByte(buffer.get());
                int headerlength = unsignedByte(buffer.get());
                int routetype = unsignedByte(buffer.get());
                int segmentsleft = unsignedByte(buffer.get());
                sink.put("ip6routetype", routetype, currentCount);
                sink.put("ip6routesegsleft", segmentsleft, currentCount);
                if (routetype == 2 &&
                        headerlength == 2 &&
                        segmentsleft == 1) {
                    buffer.getInt();
                    Ipv6Address homeaddress = new Ipv6Address(buffer);
                    sink.put("ip6routehome", homeaddress, currentCount);
                } else if (routetype == 4) {
                    int last = unsignedByte(buffer.get());
                    int flags = unsignedByte(buffer.get());
                    int tag = unsignedShort(buffer.getShort());
                    int optlen = headerlength * 8 - (last + 1) * 16;
                    StringBuilder seg = new StringBuilder();
                    for (int sr = 0; sr <= last; sr++) {
                        if (sr > 0) seg.append('-');
                        seg.append(new Ipv6Address(buffer).toString());
                    }
                    buffer.position(buffer.position() + optlen);
                    sink.put("ip6routesrflags", binaryString(flags, 8), currentCount);
                    sink.put("ip6routesrtag", tag, currentCount);
                    sink.put("ip6routesrlastentry", last, currentCount);
                    sink.put("ip6routesrsegments", seg.toString(), currentCount);
                    sink.put("ip6routesroptlen", optlen, currentCount);
                } else // skip
                    buffer.position(buffer.position() + (headerlength * 8) + 4);
            } else if (nextheader == 44) {
                // The fragment header is 8 bytes: next header, reserved, a word with a 13-bit
                // offset above flags whose low bit is M, and a 4-byte id. A nonzero offset marks a
                // fragment other than the first.
                nextheader = unsignedByte(buffer.get());
                int reserved = unsignedByte(buffer.get());
                s = (short) buffer.getShort();
                int val = (int) buffer.getInt();
                int fragoffset = ((s >>> 3) & 0x1FFF);
                sink.put("ip6fragoffset", fragoffset, currentCount);
                sink.put("ip6fragm", (s & 0x1) == 1, currentCount);
                isfragmented = fragoffset > 0;
            } else if (nextheader == 60 && decodeIp6SciTag) {
                // destination options, look for the scitag option
                nextheader = unsignedByte(buffer.get());
                int headerlength = unsignedByte(buffer.get());
                // Options end length*8 + 6 bytes after the two bytes just read, because the
                // header's size is (length + 1) * 8. A Pad1 option (type 0) has no length byte, so
                // the loop moves on after one byte.
                int endofoptions = buffer.position() + headerlength * 8 + 6;
                while (buffer.position() < endofoptions) {
                    int optiontype = unsignedByte(buffer.get());
                    if (optiontype == 0) continue; // no payload, try next
                    int contentlength = unsignedByte(buffer.get());
                    if (optiontype == 30 && contentlength == 3) {
                        int scitaghi = unsignedShort(buffer.getShort());
                        int scitaglo = unsignedByte(buffer.get());
                        sink.put("ip6scitag", Integer.toString(scitaghi) + '.' + Integer.toString(scitaglo),
                                currentCount);
                    } else {
                        // skip option data
                        buffer.position(buffer.position() + contentlength);
                    }
                }
            } else if (nextheader == 51) {
                // The authentication header length counts 4-byte words minus 2.
                nextheader = unsignedByte(buffer.get());
                int headerlength = unsignedByte(buffer.get());
                // Example: length 4 means (4+2)*4 = 24 bytes, and 22 remain after the two already
                // read.
                buffer.position(buffer.position() + (headerlength + 2) * 4 - 2);
            } else {
                // Other extension headers are (length + 1) * 8 bytes long, so length*8 + 6 remain
                // after the two bytes read.
                nextheader = unsignedByte(buffer.get());
                int headerlength = unsignedByte(buffer.get());
                buffer.position(buffer.position() + (headerlength * 8) + 6);
            }
        }
        sink.put("ip6nexthdr", nextheader);
        if (headerlist != null) {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < headerlist.size(); i++) {
                if (i > 0) buf.append('-');
                buf.append(Integer.toString(headerlist.get(i)));
            }
            sink.put("ip6extensions", buf.toString(), currentCount);
        }
        if (isfragmented) {
            // a fragment other than the first won't carry the upper layer
            // headers, so stop here
            this.protocol = Protocol.UNKNOWN;
            return;
        }
        // The fixed header is 40 bytes and the payload length excludes it, so the payload ends at
        // offset + 40 + length. Extension headers count as payload.
        payloadEnd = offset + payloadlen + 40;
        switch (nextheader) {
        case 4:
            this.protocol = Protocol.IPv4;
            break; // IP
        case 6:
            this.protocol = Protocol.TCP;
            break; // TCP transport
        case 17:
            this.protocol = Protocol.UDP;
            break; // UDP transport
        case 58:
            this.protocol = Protocol.ICMP6;
            break; // ICMP6
        case 1:
            this.protocol = Protocol.ICMP;
            break; // ICMP transport
        case 47:
            this.protocol = Protocol.GRE;
            break;  // GRE
        case 50:
            this.protocol = Protocol.ESP;
            break; // ESP
        default:
            this.protocol = Protocol.UNKNOWN;
            break;
        }
    }

    /**
     * Reads ICMP type, code and checksum; echo request and reply (8 and 0) add an identifier and a
     * sequence number. Only destination unreachable (type 3) goes on into the quoted IPv4 header,
     * to record the unreachable network, host, protocol or port. Protocol is set to UNKNOWN first,
     * so every return ends decoding.
     */
    private void decodeIcmp(int currentCount) {
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        stack.add("icmp");
        sink.put("requests", Codec.requestCount);
        sink.put("icmp_offset", offset - start, currentCount);
        byte b = (byte) buffer.get();
        int icmptype = unsignedByte(b);
        b = (byte) buffer.get();
        int icmpcode = unsignedByte(b);
        short s = (short) buffer.getShort();
        sink.put("icmptype", icmptype, currentCount);
        sink.put("icmpcode", icmpcode, currentCount);
        if (icmptype == 8 || icmptype == 0) {
            s = (short) buffer.getShort();
            s = (short) buffer.getShort();
            sink.put("icmpseqno", unsignedShort(s), currentCount);
        }
        if (icmptype != 3) return;
        int unused = (int) buffer.getInt();
        byte versionihl = (byte) buffer.get();
        int version = ((versionihl >>> 4) & 0xF);
        if (version != 4) return;
        int ihl = (versionihl) & 0xF;
        b = (byte) buffer.get();
        s = (short) buffer.getShort();
        s = (short) buffer.getShort();
        s = (short) buffer.getShort();
        b = (byte) buffer.get();
        byte protocol = (byte) buffer.get();
        s = (short) buffer.getShort();
        Ipv4Address ipsource = new Ipv4Address(buffer);
        Ipv4Address ipdestination = new Ipv4Address(buffer);
        if (ihl > 5) {
            // skip options
            for (int opt = 5; opt < ihl; opt++) {
                buffer.getInt();
            }
        }
        // Codes 0 and 1 record the quoted destination, and code 2 the quoted protocol. Code 3
        // reads the first four bytes of the quoted transport header as ports; protocol 17 with
        // destination port 53 gives "udp_53". Other codes record nothing more.
        switch (icmpcode) {
        case 0:
            sink.put("icmpunreachablenet", ipdestination, currentCount);
            break;
        case 1:
            sink.put("icmpunreachablehost", ipdestination, currentCount);
            break;
        case 2:
            sink.put("icmpunreachableprotocol", unsignedByte(protocol), currentCount);
            break;
        case 3:
            int sourceport = (int) buffer.getShort() & 0xFFFF;
            int port = (int) buffer.getShort() & 0xFFFF;
            switch (protocol) {
            case 6:
                sink.put("icmpunreachableport", "tcp_" + Integer.toString(port), currentCount);
                break;
            case 17:
                sink.put("icmpunreachableport", "udp_" + Integer.toString(port), currentCount);
                break;
            }
            break;
        }
    }

    /**
     * Reads ICMPv6 type, code and checksum, then type-specific fields for echo, MLD, router
     * advertisement, neighbor solicitation and advertisement, and redirect. Only destination
     * unreachable (type 1) goes on to the quoted IPv6 header, skipping its extension headers to
     * find the upper protocol for code 4.
     */
    private void decodeIcmp6(int currentCount) {
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        stack.add("icmp6");
        sink.put("requests", Codec.requestCount);
        sink.put("icmp6_offset", offset - start, currentCount);
        byte b = (byte) buffer.get();
        int icmptype = unsignedByte(b);
        b = (byte) buffer.get();
        int icmpcode = unsignedByte(b);
        short s = (short) buffer.getShort();
        sink.put("icmp6type", icmptype, currentCount);
        sink.put("icmp6code", icmpcode, currentCount);
        if (icmptype == 128 || icmptype == 129) {
            s = (short) buffer.getShort();
            s = (short) buffer.getShort();
            sink.put("icmp6seqno", unsignedShort(s), currentCount);
        } else if (icmptype == 130 || icmptype == 131 || icmptype == 132) {
            short maxRespDelay = (short) buffer.getShort();   // Maximum Response Delay
            s = (short) buffer.getShort();   // Reserved
            Ipv6Address mcastAddr = new Ipv6Address(buffer);
            sink.put("icmp6mldmaxrespdelay", unsignedShort(maxRespDelay), currentCount);
            sink.put("icmp6mldaddress", mcastAddr, currentCount);
        } else if (icmptype == 133) {

        } else if (icmptype == 134) {
            byte hoplimit = buffer.get();
            byte flags = buffer.get();
            // Router advertisement flags: bit 7 is managed address configuration and bit 6 is
            // other configuration.
            boolean managed = (flags&(1<<7))!=0;
            boolean other = (flags&(1<<6))!=0;
            s = (short) buffer.getShort();
            int reachableTime = (int) buffer.getInt();
            int retrans = (int) buffer.getInt();
            sink.put("icmp6racurhoplim",unsignedByte(hoplimit), currentCount);
            sink.put("icmp6ramanagedconfig",managed, currentCount);
            sink.put("icmp6raotherconfig",other, currentCount);
            sink.put("icmp6ralifetime",unsignedShort(s), currentCount);
            sink.put("icmp6rareachabletime",unsignedInt(reachableTime), currentCount);
            sink.put("icmp6raretranstimer",unsignedInt(retrans), currentCount);
        } else if (icmptype == 135) {
            int reserved = (int) buffer.getInt();
            Ipv6Address targetAddr = new Ipv6Address(buffer);
            sink.put("icmp6nstarget", targetAddr, currentCount);
        } else if (icmptype == 136) {
            int flags = (int) buffer.getInt();
            // The top three bits of the first word are the router, solicited and override flags.
            boolean router = (0x80000000&flags)!=0;
            boolean solicit = (0x40000000&flags)!=0;
            boolean override = (0x20000000&flags)!=0;
            Ipv6Address targetAddr = new Ipv6Address(buffer);
            sink.put("icmp6narouter", router, currentCount);
            sink.put("icmp6nasolicit", solicit, currentCount);
            sink.put("icmp6naoverride", override, currentCount);
            sink.put("icmp6natarget", targetAddr, currentCount);
        } else if (icmptype == 137) {
            int reserved = (int) buffer.getInt();
            Ipv6Address targetAddr = new Ipv6Address(buffer);
            Ipv6Address destAddr = new Ipv6Address(buffer);
            sink.put("icmp6redirecttarget", targetAddr, currentCount);
            sink.put("icmp6redirectdestination", destAddr, currentCount);
        }
        if (icmptype != 1) return;
        int unused = (int) buffer.getInt();
        // The quoted header's version is checked with an absolute get before its first word is
        // consumed.
        byte versionihl = (byte) buffer.get(buffer.position());
        int version = ((versionihl >>> 4) & 0xF);
        if (version != 6) return;
        int s1 = (int) buffer.getInt();
        s = (short) buffer.getShort();
        int nextheader = unsignedByte((byte) buffer.get());
        int hoplimit = unsignedByte((byte) buffer.get());
        Ipv6Address sourceaddress = new Ipv6Address(buffer);
        Ipv6Address destaddress = new Ipv6Address(buffer);
        // Extension headers in the quoted packet are skipped without recording. An authentication
        // header spans (length+2)*4 bytes and any other (length+1)*8, less the two bytes already
        // read.
        while (nextheader == 0 ||
                nextheader == 43 ||
                nextheader == 44 ||
                nextheader == 51 ||
                nextheader == 60 ||

                nextheader == 135 ||
                nextheader == 139 ||
                nextheader == 140 ||
                nextheader == 253 ||
                nextheader == 254) {
            boolean ah = nextheader == 51;
            nextheader = unsignedByte(buffer.get());
            int headerlength = unsignedByte(buffer.get());
            buffer.position(buffer.position() + (ah ? (headerlength + 2) * 4 - 2 : (headerlength * 8) + 6));
        }
        switch (icmpcode) {
        case 0:
            sink.put("icmp6unreachablenoroute", destaddress, currentCount);
            break;
        case 1:
            sink.put("icmp6unreachableprohibited", destaddress, currentCount);
            break;
        case 2:
            sink.put("icmp6unreachablebeyondscope", destaddress, currentCount);
            break;
        case 3:
            sink.put("icmp6unreachableaddress", destaddress, currentCount);
            break;
        case 5:
            sink.put("icmp6unreachablesourcepolicy", sourceaddress, currentCount);
            break;
        case 6:
            sink.put("icmp6unreachablerejectroute", destaddress, currentCount);
            break;
        case 4:
            int sourceport = (int) buffer.getShort() & 0xFFFF;
            int port = (int) buffer.getShort() & 0xFFFF;
            switch (nextheader) {
            case 6:
                sink.put("icmp6unreachableport", "tcp_" + Integer.toString(port), currentCount);
                break;
            case 17:
                sink.put("icmp6unreachableport", "udp_" + Integer.toString(port), currentCount);
                break;
            }
            break;
        }
    }

    /**
     * Ports on which a TCP segment is tried as HTTP.
     */
    private boolean isHttpPort(int port) {
        return port == 80 || port == 8008 || port == 8080;
    }

    /**
     * Decodes a TCP header: ports, sequence and acknowledgment numbers, 9 flag bits, data offset
     * and window, then the options inside the data offset. The payload size comes from payloadEnd,
     * set by the IP layer. Ports 80, 8008 and 8080 lead to HTTP and port 53 to DNS; any other port
     * ends decoding.
     */
    private void decodeTcp(int currentCount) {
        int offset = buffer.position();
        stack.add("tcp");
        sink.put("tcp_offset", offset - start, currentCount);
        int sourceport = (int) buffer.getShort() & 0xFFFF;
        sink.put("tcpsourceport", sourceport, currentCount);
        int port = (int) buffer.getShort() & 0xFFFF;
        sink.put("tcpdestinationport", port, currentCount);
        int sequence = (int) buffer.getInt();
        sink.put("tcpseqno", unsignedInt(sequence), currentCount);
        int ack = (int) buffer.getInt();
        sink.put("tcpackno", unsignedInt(ack), currentCount);
        short s = (short) buffer.getShort();
        // This 16-bit word holds the data offset in its top 4 bits and the flags in its low 9. For
        // example, 0x5018 gives offset 5 (20 bytes, no options) and flags 0x018.
        sink.put("tcpflags", binaryString(s & 0x1FF, 9), currentCount);
        int offset4 = ((int) (s >>> 12) & 0xF);
        sink.put("tcpoffset", offset4, currentCount);
        s = (short) buffer.getShort();
        sink.put("tcpwindow", unsignedShort(s), currentCount);
        // Checksum, then urgent pointer; both are read only to move past them.
        s = (short) buffer.getShort();
        s = (short) buffer.getShort();
        if (offset4 > 5) {
            // deal with options
            int optionslength = (offset4 - 5) * 4;
            // Options take (offset - 5) * 4 bytes, and each kind is appended to tcpopts. End of
            // options jumps to the end and NOP is one byte. Listed kinds carry a length byte that
            // counts the kind and length bytes, so length - 2 bytes are skipped, capped at the
            // end. A length below 2, or an unlisted kind, jumps to the end. Example: 02 04 05 B4
            // 01 01 04 02 gives "2-1-1-4".
            int endofoptions = buffer.position() + optionslength;
            StringBuilder opts = null;
            while (buffer.position() < endofoptions) {
                int opt = unsignedByte(buffer.get());
                if (opts == null) opts = new StringBuilder();
                else opts.append('-');
                opts.append(Integer.toString(opt));
                switch (opt) {
                case 0: 
                    // End of Options
                    buffer.position(endofoptions);
                    continue;
                case 1:  continue; // No Operation
                case 2:  // MSS
                case 3:  // Window Scale
                case 4:  // SACK Permitted
                case 5:  // SACK
                case 6:
                case 7:
                case 8:  // Timestamps
                case 9:
                case 10:
                case 14:
                case 15:
                case 18:
                case 19: // MD5 Signature
                case 27:
                case 28: // User Timeout
                case 30: // MPTCP
                case 34: // TCP Fast Open
                    int length = unsignedByte(buffer.get());
                    if (length >= 2) buffer.position(Math.min(buffer.position() + length - 2, endofoptions));
                    else buffer.position(endofoptions);
                    break;
                default: // Unknown
                    buffer.position(endofoptions);
                }
            }
            if (opts != null) sink.put("tcpopts", opts.toString(), currentCount);
                sink.put("tcpoptbytes", optionslength, currentCount);
            if (buffer.position() != endofoptions) {
                // possibly malformed options, skip to the payload
                buffer.position(endofoptions);
            }
        }
        // Bytes from the end of the TCP header to the IP payload end. A 60-byte IPv4 datagram with
        // 20-byte IP and TCP headers gives 20.
        sink.put("tcppayloadbytes", payloadEnd - buffer.position(), currentCount);
        if(isHttpPort(sourceport) || isHttpPort(port)) {
            protocol = Protocol.HTTP;
        } else if(sourceport==53 || port==53) {
            protocol = Protocol.DNS;
        } else protocol = Protocol.UNKNOWN;
    }

    /**
     * Ports on which a UDP datagram is tried as QUIC.
     */
    private boolean isTlsPort(int port) {
        return port == 80 || port == 443;
    }

    /**
     * Reads the 8-byte UDP header, records ports and length, and picks the next layer from the
     * ports. The tests run in order and the first match wins, so a datagram from port 53 to 4789
     * is treated as DNS. Some tests check only the destination port and others either port. DHCP
     * needs the 67/68 pair in one of its two directions.
     */
    private void decodeUdp(int currentCount) {
        int offset = buffer.position();
        stack.add("udp");
        sink.put("udp_offset", offset - start, currentCount);
        int sourceport = (int) buffer.getShort() & 0xFFFF;
        sink.put("udpsourceport", sourceport, currentCount);
        int port = (int) buffer.getShort() & 0xFFFF;
        sink.put("udpdestinationport", port, currentCount);
        short s = (short) buffer.getShort();
        sink.put("udpbytes", unsignedShort(s), currentCount);
        s = (short) buffer.getShort();
        if (sourceport == 19 || port == 19) {
            protocol = Protocol.CHARGEN;
        } else if (sourceport == 53 || port == 53) {
            protocol = Protocol.DNS;
        } else if (sourceport == 123 || port == 123) {
            protocol = Protocol.NTP;
        } else if (sourceport == 161 || port == 161) {
            protocol = Protocol.SNMP;
        } else if (sourceport == 1900 || port == 1900) {
            protocol = Protocol.SSDP;
        } else if (port == 2152) {
            protocol = Protocol.GTP;
        } else if (port == 4789 || port == 0x2118) {
            protocol = Protocol.VXLAN;
        } else if (port == 4790) {
            protocol = Protocol.VXLANGPE;
        } else if (port == 0x17C1) {
            protocol = Protocol.GENEVE;
        } else if (port == 3544 || sourceport == 3544) {
            // Teredo
            protocol = Protocol.IPv6;
        } else if (port == 5060 || sourceport == 5060) {
            protocol = Protocol.SIP;
        } else if (port == 67 && sourceport == 68) {
            protocol = Protocol.DHCP;
        } else if (port == 68 && sourceport == 67) {
            protocol = Protocol.DHCP;
        } else if (port == 17220 || port == 17221) {
            protocol = Protocol.AVTP;
        } else if (port == 0x12B7) {
            protocol = Protocol.IBBT;
        } else if (port == 0x12B9) {
            protocol = Protocol.UET;
        } else if (isTlsPort(sourceport) || isTlsPort(port)) {
            protocol = Protocol.QUIC;
        } else {
            // Unmatched datagrams with both ports above 1024 are guessed as RTP when both ports
            // are even (such as 5004 to 5006) or as RTCP when both are odd. Mixed parity ends
            // decoding.
            if(port > 1024 && sourceport > 1024) {
                // high ports could be RTP (even ports) or RTCP (odd ports)
                if((port&0x1) == 0 && (sourceport&0x1) == 0) {
                    // looks like RTP
                    protocol = Protocol.RTP;
                } else if((port&0x1) == 1 && (sourceport&0x1) == 1) {
                    // looks like RTCP
                    protocol = Protocol.RTCP;
                } else {
                    protocol = Protocol.UNKNOWN;
                }
            } else protocol = Protocol.UNKNOWN;
        }
    }

    /**
     * Decodes an AVTP header: subtype with the control-data bit, a 3-bit version that must be 0, a
     * 16-bit word, and an 8-byte stream id recorded in hex when its valid bit is set. Control
     * frames record an 11-bit data length. Stream frames read a timestamp, gateway info and stream
     * data length. Only stream frames of subtype 0 continue to the IEC 61883 layer.
     */
    private void decodeAvtp(int currentCount) {
        int offset = buffer.position();
        byte b1 = (byte) buffer.get();
        byte b2 = (byte) buffer.get();
        short length = buffer.getShort();
        long streamId = buffer.getLong();
        boolean cd = (b1&0x80)!=0;
        int subtype = b1&0x7F;
        boolean streamIdValid = (b2&0x80)!=0;
        int version = (b2>>>4)&0x7;
        if(version != 0) {
            protocol = Protocol.UNKNOWN;
            return;
        }
        stack.add("avtp");
        sink.put("avtp_offset", offset - start, currentCount);
        sink.put("avtpsubtype", subtype, currentCount);
        sink.put("avtpversion", version, currentCount);
        if(streamIdValid) {
            sink.put("avtpstreamid", Long.toHexString(streamId), currentCount);
        }
        if(cd) {
            int b3 = (byte) b2&0xF;
            int reserved = (length>>>11)&0x1F;
            length &= 0x7FF;
            sink.put("avtpcontroldatalen", length, currentCount);
        }
        else {
            int b3 = b2&0xF;
            boolean gateway = ((b3&0x2)!=0);
            boolean timestamp = ((b3&0x1)!=0);
            // In stream frames the high byte of the 16-bit word is the sequence number.
            int seq = (length>>>8)&0xFF;
            boolean tu = ((length&0xF)!=0);
            int avtpTimestamp = (int)buffer.getInt();
            int avtpGateway = (int)buffer.getInt();
            short streamDataLength = (short)buffer.getShort();
            sink.put("avtpseqno", seq, currentCount);
            sink.put("avtpstreamdatalen", unsignedShort(streamDataLength), currentCount);
            if(timestamp) sink.put("avtptimestamp", unsignedInt(avtpTimestamp), currentCount);
            if(gateway) sink.put("avtpgateway", Integer.toHexString(avtpGateway), currentCount);
        }
        if(!cd && subtype == 0x0) {
                // IEC 61883
                protocol = Protocol.IEC61883;
        } else {
            protocol = Protocol.UNKNOWN;
        }
    }

    /**
     * Reads two bytes: a 2-bit tag with a 6-bit channel, then two nibbles that are not recorded. A
     * tag of 1 means an 8-byte CIP header follows. Its fields are recorded only when the first
     * byte's top two bits are 0 and bits 3-4 of the fifth byte equal 2.
     */
    private void decodeIec61883(int currentCount) {
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        byte b1 = (byte) buffer.get();
        byte b2 = (byte) buffer.get();
        int padding = (b1>>>6)&0x3;
        int iecChannel = (b1&0x3F);
        int dataBlockSize = (b2>>>4)&0xF;
        int fractionalSampleCount = (b2&0xF);
        stack.add("iec61883");
        sink.put("iec61883_offset", offset - start, currentCount);
        sink.put("iec61883tag", padding, currentCount);
        sink.put("iec61883channel", iecChannel, currentCount);
        if(padding==0x1) {
            // CIP present
            byte c1 = (byte) buffer.get();
            byte c2 = (byte) buffer.get();
            byte c3 = (byte) buffer.get();
            byte c4 = (byte) buffer.get();
            byte c5 = (byte) buffer.get();
            byte c6 = (byte) buffer.get();
            short c7 = (short) buffer.getShort();
            if((((c1>>>6)&0x3)==0x0) && (((c5>>>3)&0x3)==0x2)) {
                int source = c1&0x3F;
                sink.put("iec61883sid",source, currentCount);
                sink.put("iec61883dbs",unsignedByte(c2), currentCount);
                int fmt = c5&0x3F;
                sink.put("iec61883fmt",fmt, currentCount);
            }
        }
    }

    /**
     * Decodes the fixed DHCP/BOOTP fields: op, hardware type and length, hops, transaction id,
     * seconds, flags, the four addresses and the 16-byte client hardware field, then the server
     * name. Decoding always ends here.
     */
    private void decodeDhcp(int currentCount) {
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        stack.add("dhcp");
        sink.put("dhcp_offset", offset - start, currentCount);
        byte b = buffer.get();
        sink.put("dhcpopcode", unsignedByte(b), currentCount);
        b = buffer.get();
        sink.put("dhcphtype", unsignedByte(b), currentCount);
        b = buffer.get();
        int hlen = unsignedByte(b);
        sink.put("dhcphlen", hlen, currentCount);
        b = buffer.get();
        sink.put("dhcphops", unsignedByte(b), currentCount);
        int transactionid = buffer.getInt();
        sink.put("dhcpxid", unsignedInt(transactionid), currentCount);
        short s = (short) buffer.getShort();
        sink.put("dhcpsecs", unsignedShort(s), currentCount);
        s = (short) buffer.getShort();
        sink.put("dhcpflags", binaryString(unsignedShort(s), 16), currentCount);
        Ipv4Address ciaddr = new Ipv4Address(buffer);
        Ipv4Address yiaddr = new Ipv4Address(buffer);
        Ipv4Address siaddr = new Ipv4Address(buffer);
        Ipv4Address giaddr = new Ipv4Address(buffer);
        sink.put("dhcpciaddr", ciaddr, currentCount);
        sink.put("dhcpyiaddr", yiaddr, currentCount);
        sink.put("dhcpsiaddr", siaddr, currentCount);
        sink.put("dhcpgiaddr", giaddr, currentCount);
        // With a 6-byte hardware length, the first 6 bytes of the 16-byte field are a MAC and 10
        // bytes of padding follow. Any other length skips all 16 bytes.
        if (hlen == 6) {
            MacAddress chaddr = new MacAddress(buffer);
            sink.put("dhcpchaddr", chaddr, currentCount);
            buffer.position(buffer.position() + 10);
        } else buffer.position(buffer.position() + 16);
        // The 64-byte server name field is read up to its first zero byte and never past the
        // buffer's limit.
        int snameLength = Math.min(64, buffer.limit() - buffer.position());
        StringBuilder sname = new StringBuilder();
        for (int i = 0; i < snameLength; i++) {
            int c = (int) unsignedByte(buffer.get());
            if (c == 0) break;   // stop at terminating '00'
            sname.append((char) c);
        }
        sink.put("dhcpsname", sname.toString(), currentCount);
    }

    private void decodeQuic(int currentCount) {
        // extract basic metrics from the unencrypted QUIC header bits
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        int flags = unsignedByte(buffer.get());
        // Only decodeUdp chooses QUIC, so a UDP count exists. Its value picks the key of the
        // innermost UDP destination port: the bare name for count 0 and a suffixed name for later
        // ones.
        int dPort = counts.get(Protocol.UDP);
        boolean quicPort = isTlsPort((Integer) sink.get(dPort == 0 ? "udpdestinationport" : "udpdestinationport."+dPort));
        // Long headers have bit 0x80 set, and the fixed bit 0x40 must be set or the layer is
        // dropped. Long headers record the type from bits 4-5 and the 4-byte version; short
        // headers record the spin bit 0x20.
        boolean longheader  = (flags & 0x80) != 0;
        // first byte must have bit 1 set
        boolean bitone  = (flags & 0x40) != 0;
        if(!bitone) return;
        stack.add("quic");
        sink.put("quic_offset", offset - start, currentCount);
        sink.put("quicheaderform", (Object) (longheader?"long":"short"));
        if (longheader) {
            int type = (flags >>> 4) & 0x3;
            switch(type) {
                case 0: sink.put("quictype", "initial", currentCount); break;
                case 1: sink.put("quictype", "0-rtt", currentCount); break;
                case 2: sink.put("quictype", "handshake", currentCount); break;
                case 3: sink.put("quictype", "retry", currentCount); break;
            }
            long version = unsignedInt(buffer.getInt());
            sink.put("quicversion", (Object) Long.toString(version));
        } else {
            sink.put("quictype", "1-rtt", currentCount);
            boolean spinbit  = (flags & 0x20) != 0;
            sink.put("quicspinbit", spinbit, currentCount);
        }
    } 

    /**
     * Reads the 12-byte RTP header and names the payload type from the static table, showing 96
     * and above as Dynamic(n). The layer is recorded only if the header passes the checks below,
     * and decoding ends either way. Example first bytes 0x80 0x00: version 2, no padding or
     * extension, payload PCMU.
     */
    private void decodeRtp(int currentCount) {
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        byte b = (byte) buffer.get();
        byte pt = (byte)buffer.get();
        short pseq = (short)buffer.getShort();
        int ts = buffer.getInt();
        int ssrc = buffer.getInt();
        int version = (b >>> 6) & 0x3;
        boolean padding = (b & 0x20) != 0;
        boolean extension = (b & 0x10) != 0;
        int payloadtype = (pt & 0x7f);
        String payloadname;
        switch(payloadtype) {
            case 0:   payloadname= "PCMU"; break;
            case 3:   payloadname= "GSM"; break;
            case 4:   payloadname= "G.723"; break;
            case 5:   payloadname= "DVI4"; break;
            case 6:   payloadname= "DVI4"; break;
            case 7:   payloadname= "LPC"; break;
            case 8:   payloadname= "PCMA"; break;
            case 9:   payloadname= "G.722"; break;
            case 10:  payloadname= "L16"; break;
            case 11:  payloadname= "L16"; break;
            case 12:  payloadname= "QCELP"; break;
            case 13:  payloadname= "CN"; break;
            case 14:  payloadname= "MPA"; break;
            case 15:  payloadname= "G.728"; break;
            case 16:  payloadname= "DVI4"; break;
            case 17:  payloadname= "DVI4"; break;
            case 18:  payloadname= "G.729"; break;
            case 25:  payloadname= "CelB"; break;
            case 26:  payloadname= "JPEG"; break;
            case 28:  payloadname= "nv"; break;
            case 31:  payloadname= "H.261"; break;
            case 32:  payloadname= "MPV"; break;
            case 33:  payloadname= "MP2T"; break;
            case 34:  payloadname= "H.263"; break;
            default:
                if(payloadtype >= 96) payloadname= "Dynamic("+payloadtype+")";
                else payloadname= Integer.toString(payloadtype);
        }
        // accept as RTP only with version 2, non-zero sequence and timestamp and no extension
        if(version == 2 && pseq !=0 && ts != 0 && !extension && payloadname != null) {
            stack.add("rtp");
            sink.put("rtp_offset", offset - start, currentCount);
            sink.put("rtppayload", payloadname, currentCount);
            sink.put("rtpssrc", Integer.toHexString(ssrc), currentCount);
        }
    }

    /**
     * Reads the RTCP header and SSRC. A sender (200) or receiver (201) report is accepted when it
     * has at least one report block and its length, in 4-byte words, fits before payloadEnd. A
     * sender report's 20 bytes of sender info are skipped to reach the first report block.
     */
    private void decodeRtcp(int currentCount) {
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        byte b = (byte) buffer.get();
        int pt = unsignedByte((byte)buffer.get());
        int length = unsignedShort((short)buffer.getShort());
        int ssrc = buffer.getInt();
        int version = (b >>> 6) & 0x3;
        int rc = (b & 0x1f);
        // sender or receiver report with at least one report block that fits in the payload
        if(version == 2 && (pt == 200 || pt == 201) &&
                length > 0 && payloadEnd - offset >= length*4 &&
                rc > 0) {
            if(pt == 200) {
                long ntpStamp = buffer.getLong();
                int rtpStamp = buffer.getInt();
                int packets = buffer.getInt();
                int octets  = buffer.getInt();
            }
            int fssrc = buffer.getInt();
            // Fraction lost is an 8-bit fixed-point value, so 64 gives 0.25. Cumulative lost is
            // the following 24 bits.
            float fractionLost = unsignedByte(buffer.get())/256.0f;
            int cumulativeLost = (unsignedByte(buffer.get()) << 16) | unsignedShort((short)buffer.getShort());
            int lastSeq = buffer.getInt();
            long jitter  = unsignedInt(buffer.getInt());
            int lastSr = buffer.getInt();
            int delaySinceLastSr = buffer.getInt();
            stack.add("rtcp");
            sink.put("rtcp_offset", offset - start, currentCount);
            sink.put("rtcplostfraction", fractionLost, currentCount);
            sink.put("rtcpjitter", jitter, currentCount);
        }
    }

    /**
     * Records the SPI and sequence number. The rest is encrypted, so decoding ends.
     */
    private void decodeEsp(int currentCount) {
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        stack.add("esp");
        sink.put("esp_offset", offset - start, currentCount);
        sink.put("espspi", unsignedInt(buffer.getInt()), currentCount);
        sink.put("espseqno", unsignedInt(buffer.getInt()), currentCount);
    }

    /**
     * Decodes an NSH base header: a 2-bit version that must be 0, 2 flag bits, a 6-bit total
     * length in 4-byte words, MD type and next protocol, then the service path word (24-bit SPI,
     * 8-bit index). The position is then set to offset + length * 4, skipping metadata; length 6
     * means 24 bytes.
     */
    private void decodeNsh(int currentCount) {
        int offset = buffer.position();
        short b1 = (short) buffer.getShort();
        int version = (b1>>>14)&0x3;
        if(version != 0) {
            protocol = Protocol.UNKNOWN;
            return;        
        }
        int len = b1&0x3F;
        short b2 = (short) buffer.getShort();
        int mdtype = (b2>>>8)&0xF;
        int nextprotocol = b2&0xFF;
        switch(nextprotocol) {
            case 0x01:
                protocol = Protocol.IPv4;
                break;
            case 0x02:
                protocol = Protocol.IPv6;
                break;
            case 0x03:
                protocol = Protocol.ETHERNET;
                break;
            case 0x04:
                protocol = Protocol.NSH;
                break;
            case 0x05:
                protocol = Protocol.MPLS;
                break;
            default:
                protocol = Protocol.UNKNOWN;
        }
        int b3 = (int) buffer.getInt();
        stack.add("nsh");
        sink.put("nsh_offset", offset - start, currentCount);
        sink.put("nshversion", version, currentCount);
        sink.put("nshflags", binaryString((b1>>>12)&0x3, 2), currentCount);
        sink.put("nshmdtype", mdtype, currentCount);
        sink.put("nshnextprotocol", nextprotocol, currentCount);
        sink.put("nshspi", (b3>>>8)&0xFFFFFF, currentCount);
        sink.put("nshsi", b3&0xFF, currentCount);
        buffer.position(offset+(len*4));
    }

    /**
     * Decodes a GRE header. The C, R, K and S bits of the first word (0x8000 down to 0x1000) say
     * which optional fields follow, and bits 3-7 and the 3-bit version must be zero. Optional
     * fields are read in order: checksum and offset when C or R is set, then the key, then the
     * sequence number.
     */
    private void decodeGre(int currentCount) {
        int offset = buffer.position();
        short formatVersion = (short) buffer.getShort();
        int flags = (formatVersion>>>3)&0x1F;
        int version = (formatVersion)&0x7;
        if(flags!=0 || version!=0) {
            protocol = Protocol.UNKNOWN;
            return;
        }
        stack.add("gre");
        sink.put("gre_offset", offset - start, currentCount);
        boolean checksum = (formatVersion&0x8000)!=0;
        boolean routing = (formatVersion&0x4000)!=0;
        boolean keybit = (formatVersion&0x2000)!=0;
        boolean sequence = (formatVersion&0x1000)!=0;
        int ackVersion = (formatVersion>>>8)&0x7;
        short s = (short) buffer.getShort();
        int protocolType = unsignedShort(s);
        if(checksum || routing) {
            int checksumv = unsignedShort((short)buffer.getShort());
            int offsetv = unsignedShort((short)buffer.getShort());
        }
        if(keybit) {
            int key = (int) buffer.getInt();
            // A keyed Ethernet payload without checksum or sequence is read as NVGRE. The upper 24
            // bits of the key are the virtual subnet id and the low 8 bits the flow id, which is
            // recorded only when nonzero.
            if(!checksum && !sequence && protocolType == 0x6558) {    // NVGRE
                int flowId = key&0xFF;
                int subnetId = (key>>>8)&0xFFFFFF;
                if(flowId!=0) sink.put("greflowid", Integer.toString(flowId), currentCount);
                sink.put("grevsid",subnetId, currentCount);
            }
        }
        if(sequence) {
            int sequenceNumber = buffer.getInt();
        }
        sink.put("greversion", version, currentCount);
        sink.put("greprotocoltype", protocolType, currentCount);
        if(routing) {
            protocol = Protocol.UNKNOWN;
            return;
        }
        // A run of protocol type values spaced 16 apart, from 33280 to 33648, is decoded as 802.11
        // frames.
        switch(protocolType) {
            case 0x0800:
                protocol = Protocol.IPv4;
                break;
            case 33280:
            case 33296:
            case 33312:
            case 33328:
            case 33344:
            case 33360:
            case 33376:
            case 33392:
            case 33408:
            case 33424:
            case 33440:
            case 33456:
            case 33472:
            case 33488:
            case 33504:
            case 33520:
            case 33536:
            case 33552:
            case 33568:
            case 33584:
            case 33600:
            case 33616:
            case 33632:
            case 33648:
                protocol = Protocol.IEEE80211MAC;
                break;
            case 0x86DD:
                protocol = Protocol.IPv6;
                break;
            case 0x6558: 
                // Transparent Ethernet Bridging
                protocol = Protocol.ETHERNET;
                break;
            default:
                protocol = Protocol.UNKNOWN;
        }
    }

    /**
     * Reads the 8-byte VXLAN header. The flags byte must be 0x08 and the reserved bits zero. The
     * VNI is the top 24 bits of the second word, so 0x00006400 gives 100. The payload is a full
     * Ethernet frame.
     */
    private void decodeVxlan(int currentCount) {
        int offset = buffer.position();
        int flags = (int) buffer.getInt();
        int type = ((flags>>>24)&0xFF);
        int rsv1 = flags&0xFFFFFF;
        int vxlan = (int) buffer.getInt();
        int vxlanid = vxlan >>> 8;
        int rsv2 = vxlan&0xFF;
        if(type != 0x8 || rsv1!=0 || rsv2!=0) {
            protocol = Protocol.UNKNOWN;
            return;
        }
        stack.add("vxlan");
        sink.put("vxlan_offset", offset - start, currentCount);
        sink.put("vxlanvni", vxlanid, currentCount);
        protocol = Protocol.ETHERNET;
    }

    /**
     * Reads an 8-byte VXLAN-GPE header whose reserved fields must be zero. With flag 0x4 the
     * next-protocol byte picks IPv4, IPv6, Ethernet, NSH or MPLS; without it the payload is taken
     * as Ethernet. The VNI is recorded only when flag 0x8 is set.
     */
    private void decodeVxlanGpe(int currentCount) {
        int offset = buffer.position();
        int flags = (int) buffer.getInt();
        int gpeflags = (flags>>>24)&0xFF;
        int rsv1 = (flags>>>8)&0xFFFF;
        int nextProtocol = flags&0xFF;
        int vxlan = (int) buffer.getInt();
        int vxlanid = vxlan >>> 8;
        int rsv2 = vxlan&0xFF;
        // reserved fields must be clear
        if(rsv1!=0 || rsv2!=0) {
            protocol = Protocol.UNKNOWN;
            return;
        }
        if((gpeflags & 0x4) != 0) {
            switch(nextProtocol) {
                case 0x01:
                    protocol = Protocol.IPv4;
                    break;
                case 0x02:
                    protocol = Protocol.IPv6;
                    break;
                case 0x03:
                    protocol = Protocol.ETHERNET;
                    break;
                case 0x04:
                    protocol = Protocol.NSH;
                    break;
                case 0x05:
                    protocol = Protocol.MPLS;
                    break;
                default:
                    protocol = Protocol.UNKNOWN;
            }
        } else protocol = Protocol.ETHERNET;
        stack.add("vxlangpe");
        sink.put("vxlangpe_offset", offset - start, currentCount);
        sink.put("vxlangpeversion", (gpeflags>>4)&0x3, currentCount);
        sink.put("vxlangpeflags", binaryString(gpeflags&0xF, 4), currentCount);
        sink.put("vxlangpenextprotocol", nextProtocol, currentCount);
        if((gpeflags & 0x8) != 0) sink.put("vxlangpevni", vxlanid, currentCount);
    }

    /**
     * Decodes a GTP header. The flags byte must have 0x10 set and a version of 1 or 2, and version
     * 2 records only its message type. Version 1 reads length and TEID, plus 4 optional bytes when
     * any of the low three flags is set, plus any extension headers. Message type 0xFF continues
     * to the inner IP header by its version nibble.
     */
    private void decodeGtp(int currentCount) {
        int offset = buffer.position();
        byte flags = (byte) buffer.get();
        if((flags&0x10) == 0) {
            // protocol type bit must be set for GTP
            protocol = Protocol.UNKNOWN;
            return;
        }
        int version = (flags>>>5)&0x7;
        stack.add("gtp");
        sink.put("gtp_offset", offset - start, currentCount);
        sink.put("gtpversion", version, currentCount);
        if(version != 1 && version != 2) {
            protocol = Protocol.UNKNOWN;
            return;
        }
        int messagetype = unsignedByte((byte)buffer.get());
        sink.put("gtpmsgtype", messagetype, currentCount);
        if(version != 1) {
            protocol = Protocol.UNKNOWN;
            return;
        }
        // GTPv1
        int length = unsignedShort((short)buffer.getShort());
        sink.put("gtpmsglength", length, currentCount);
        long tied = unsignedInt(buffer.getInt());
        sink.put("gtptied", tied, currentCount);
        if((flags&0x7) != 0) {
            int sequencenumber = unsignedShort((short)buffer.getShort());
            int pdunumber = unsignedByte((byte)buffer.get());
            int nextextension = unsignedByte((byte)buffer.get());
            if((flags&0x4) != 0) {
                // extension filled
                for(;;) {
                    // Each extension starts with a length byte in 4-byte units that covers the
                    // whole extension, including the trailing next-extension byte. The loop skips
                    // length*4 - 2 bytes to reach that byte and stops when it is 0. A zero length
                    // ends decoding.
                    int extensiontype = unsignedByte((byte)buffer.get());
                    int extensionlength = extensiontype*4;
                    if(extensionlength == 0) {
                        protocol = Protocol.UNKNOWN;
                        return;
                    }
                    buffer.position(buffer.position()+extensionlength-2);
                    int next = unsignedByte((byte)buffer.get());
                    if(next == 0) break;
                }
            }
        }
        if(messagetype == 0xFF) {
            // The version nibble is peeked, which leaves the position on the inner header.
            switch((byte)buffer.get(buffer.position())>>>4 & 0xF) {
                case 4:  
                    protocol = Protocol.IPv4;
                    break;
                case 6:  
                    protocol = Protocol.IPv6; 
                    break;
                default: 
                    protocol = Protocol.UNKNOWN;
            }
        } else {
            protocol = Protocol.UNKNOWN;
        }
    }

    /**
     * Reads the 8-byte Geneve header: a 2-bit version with a 6-bit options length in 4-byte words,
     * a second byte whose low 6 bits must be zero, the protocol type and a 24-bit VNI. The next
     * protocol is set from the protocol type. The options are then skipped (length 2 skips 8
     * bytes) so the position lands on the payload.
     */
    private void decodeGeneve(int currentCount) {
        int offset = buffer.position();
        int field = (int) buffer.get();
        int version = (field>>>6)&0x3;
        int optlen = field&0x3F;
        int rsv = (int) buffer.get()&0x3F;
        int type = unsignedShort((short)buffer.getShort());
        int vxlan = (int) buffer.getInt();
        int vxlanid = vxlan >>> 8;
        int rsv2 = vxlan&0xFF;
        if(version != 0 || rsv != 0 || rsv2!=0) {
            protocol = Protocol.UNKNOWN;
            return;
        }
        stack.add("geneve");
        sink.put("geneve_offset", offset - start, currentCount);
        sink.put("geneveprotocoltype", type, currentCount);
        sink.put("genevevni", vxlanid, currentCount);
        switch(type) {
            case 0x0800:
                protocol = Protocol.IPv4;
                break;
            case 0x0806:
                protocol = Protocol.ARP;
                break;
            case 0x86DD:
                protocol = Protocol.IPv6;
                break;
            case 0x8847:
                protocol = Protocol.MPLS;
                break;
            case 0x8906:
                protocol = Protocol.FCOE;
                break;
            case 0x88A2:
                protocol = Protocol.AOE;
                break;
            case 0x22F3: 
                // TRILL
                protocol = Protocol.TRILL;
                break;
            case 0x6558:
                // Transparent Ethernet Bridging
                protocol = Protocol.ETHERNET; 
                break;
            default:
                protocol = Protocol.UNKNOWN;
        }
        for(int i=0; i<optlen; i++) {
            buffer.getInt();    // skip options
        }
    }

    /**
     * Decodes a CAPWAP header. The preamble byte must be zero and the wireless binding id must be
     * 1. Optional radio and wireless fields are then skipped, and bit 0x100 chooses a native
     * 802.11 payload over an Ethernet one. The stack entry and offset are recorded before the
     * checks, so a rejected header still appears as capwap.
     */
    private void decodeCapwap(int currentCount) {
        int offset = buffer.position();
        stack.add("capwap");
        sink.put("capwap_offset", offset - start, currentCount);
        byte s1 = (byte) buffer.get();
        // preamble (version and type) must be zero
        if(s1 != 0) {
            protocol = Protocol.UNKNOWN;
            return;
        }
        s1 = (byte) buffer.get();
        int rid = s1>>>5;
        int hlen = s1&0x7;
        short s2 = (short) buffer.getShort();
        int type = (s2>>>14)&0x3;
        type += (hlen<<2);
        int wbid = (s2>>>9)&0x1F;
        if(wbid != 1) {
            protocol = Protocol.UNKNOWN;
            return;
        }
        boolean s = (s2&0x100)!=0;
        boolean k = (s2&0x80)!=0;
        boolean w = (s2&0x40)!=0;
        boolean m = (s2&0x20)!=0;
        boolean payload = (s2&0x10)!=0;
        int flags = (s2&0x7);
        if(flags!=0 && !k && (s2&0x8)==0) {
            protocol = Protocol.UNKNOWN;
            return;
        }
        short s3 = (short) buffer.getShort();
        short s4 = (short) buffer.getShort();
        // With bit 0x10 set, a one-byte length leads an optional block. A length of 6 reads a
        // MacAddress and one more byte; any other length skips those bytes plus
        // Codec.paddingLength(length + 1). Bit 0x20 adds a second length-led block, skipped the
        // same way.
        if(payload) {
            int rssi = unsignedByte((byte)buffer.get());
            if(rssi == 6) {
                MacAddress radiomac = new MacAddress(buffer);
                int antennaid = unsignedByte((byte)buffer.get());
            } else {
                int padding = Codec.paddingLength(rssi+1);
                buffer.position(buffer.position()+rssi+padding);
            }
        }
        if(m) {
            int radiomac = unsignedByte((byte)buffer.get());
            int padding = Codec.paddingLength(radiomac+1);
            buffer.position(buffer.position()+radiomac+padding);
        }
        // native 802.11 frame or 802.3 frame
        if(s) protocol = Protocol.IEEE80211MAC;
        else protocol = Protocol.ETHERNET;
    }

    /**
     * Reads labels: each length byte is followed by that many characters, and a dot is added after
     * each label. So 03 'a' 'b' 'c' 02 'd' 'e' 00 gives "abc.de.", and a zero byte ends the name.
     */
    private String readDnsName() {
        // DNS name section
        StringBuilder name = new StringBuilder();
        int nameLength;
        while((nameLength = (int) unsignedByte(buffer.get())) > 0) {
            for(int i=0; i<nameLength; i++) name.append((char)buffer.get());
            name.append('.');
        }
        return name.toString();
    }

    /**
     * Returns the type mnemonic with its code, so 28 gives "AAAA(28)". Unknown codes come back as
     * the bare number.
     */
    static String dnsTypeName(int code) {
        String name = null;
        switch(code) {
            case 1: name="A"; break;
            case 2: name="NS"; break;
            case 3: name="MD"; break;
            case 4: name="MF"; break;
            case 5: name="CNAME"; break;
            case 6: name="SOA"; break;
            case 7: name="MB"; break;
            case 8: name="MG"; break;
            case 9: name="MR"; break;
            case 10: name="NULL"; break;
            case 11: name="WKS"; break;
            case 12: name="PTR"; break;
            case 13: name="HINFO"; break;
            case 14: name="MINFO"; break;
            case 15: name="MX"; break;
            case 16: name="TXT"; break;
            case 17: name="RP"; break;
            case 18: name="AFSDB"; break;
            case 19: name="X25"; break;
            case 20: name="ISDN"; break;
            case 21: name="RT"; break;
            case 22: name="NSAP"; break;
            case 23: name="NSAP-PTR"; break;
            case 24: name="SIG"; break;
            case 25: name="KEY"; break;
            case 26: name="PX"; break;
            case 27: name="GPOS"; break;
            case 28: name="AAAA"; break;
            case 29: name="LOC"; break;
            case 30: name="NXT"; break;
            case 31: name="EID"; break;
            case 32: name="NIMLOC"; break;
            case 33: name="SRV"; break;
            case 34: name="ATMA"; break;
            case 35: name="NAPTR"; break;
            case 36: name="KX"; break;
            case 37: name="CERT"; break;
            case 38: name="A6"; break;
            case 39: name="DNAME"; break;
            case 40: name="SINK"; break;
            case 41: name="OPT"; break;
            case 42: name="APL"; break;
            case 43: name="DS"; break;
            case 44: name="SSHFP"; break;
            case 45: name="IPSECKEY"; break;
            case 46: name="RRSIG"; break;
            case 47: name="NSEC"; break;
            case 48: name="DNSKEY"; break;
            case 49: name="DHCID"; break;
            case 50: name="NSEC3"; break;
            case 51: name="NSEC3PARAM"; break;
            case 52: name="TLSA"; break;
            case 53: name="SIMEA"; break;
            case 55: name="HIP"; break;
            case 56: name="NINFO"; break;
            case 57: name="RKEY"; break;
            case 58: name="TALINK"; break;
            case 59: name="CDS"; break;
            case 60: name="CDNSKEY"; break;
            case 61: name="OPENPGPKEY"; break;
            case 63: name="ZONEMD"; break;
            case 64: name="SVCB"; break;
            case 65: name="HTTPS"; break;
            case 99: name="SPF"; break;
            case 100: name="UINFO"; break;
            case 101: name="UID"; break;
            case 102: name="GID"; break;
            case 103: name="UNSPEC"; break;
            case 104: name="NID"; break;
            case 105: name="L32"; break;
            case 106: name="L64"; break;
            case 107: name="LP"; break;
            case 108: name="EUI48"; break;
            case 109: name="EUI64"; break;
            case 249: name="TKEY"; break;
            case 250: name="TSIG"; break;
            case 251: name="IXFR"; break;
            case 252: name="AXFR"; break;
            case 253: name="MAILB"; break;
            case 254: name="MAILA"; break;
            case 255: name="ANY"; break;
            case 256: name="URI"; break;
            case 257: name="CAA"; break;
            case 258: name="AVC"; break;
            case 259: name="DOA"; break;
            case 260: name="AMTRELAY"; break;
            case 32768: name="TA"; break;
            case 32769: name="DLV"; break;
        }
        return name != null ? name + "(" + code + ")" : Integer.toString(code);
    }

    /**
     * Decodes the 12-byte DNS header and the first question. The layer below is taken from the
     * last stack entry. Over TCP, a length prefix outside 12-512 ends decoding without recording
     * anything.
     */
    private void decodeDns(int currentCount) {
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        /*
         * Over TCP a 2 byte length field is prepended to the message;
         * lengths outside 12..512 are taken as not being DNS.
         */
        String transport = stack.get(stack.size()-1);
        if("tcp".equals(transport)) {
            int length = unsignedShort(buffer.getShort());
            if(length < 12 || length > 512)  return;
        }
        short id = (short) buffer.getShort();
        short flags = (short) buffer.getShort();
        int qdcount = unsignedShort((short) buffer.getShort());
        int ancount = unsignedShort((short) buffer.getShort());
        int nscount = unsignedShort((short) buffer.getShort());
        int arcount = unsignedShort((short) buffer.getShort());
        
        boolean qr = (flags & 0x8000) != 0;
        int opcode = ((flags >>> 11) & 0xF);
        boolean aa = (flags & 0x0400) != 0;
        boolean tc = (flags & 0x0200) != 0;
        boolean rd = (flags & 0x0100) != 0;
        boolean ra = (flags & 0x0080) != 0;
        int z      = ((flags >>> 4) & 0x7);
        int rcode  = (flags & 0x000F);
        
        stack.add("dns");
        sink.put("requests", Codec.requestCount);
        sink.put("dns_offset", offset-start, currentCount);
        sink.put("dnsid", unsignedShort(id), currentCount);
        sink.put("dnsqr", qr ? "true" : "false", currentCount);
        sink.put("dnsopcode", opcode, currentCount);
        sink.put("dnsaa", aa ? "true" : "false", currentCount);
        sink.put("dnstc", tc ? "true" : "false", currentCount);
        sink.put("dnsrd", rd ? "true" : "false", currentCount);
        sink.put("dnsra", ra ? "true" : "false", currentCount);
        sink.put("dnsz", z, currentCount);
        sink.put("dnsrcode", rcode, currentCount); 
        sink.put("dnsqdcount", qdcount, currentCount);
        sink.put("dnsancount", ancount, currentCount);
        sink.put("dnsnscount", nscount, currentCount);
        sink.put("dnsarcount", arcount, currentCount);
        // Only the first question is read, even when qdcount is larger.
        if(qdcount > 0) {
            String dnsName = readDnsName();
            short dnsType = (short) buffer.getShort();
            short dnsClass = (short) buffer.getShort();
            sink.put("dnsqname", dnsName, currentCount);
            sink.put("dnsqtype", unsignedShort(dnsType), currentCount);
            sink.put("dnsqtypename", dnsTypeName(unsignedShort(dnsType)), currentCount);
            sink.put("dnsqclass", unsignedShort(dnsClass), currentCount);
        }
    }

    /**
     * Reads a BER length. A first byte below 0x80 is the length itself; otherwise its low 7 bits
     * count the bytes that follow. Examples: 0x30 gives 48, 0x81 0x9A gives 154, and 0x82 0x01
     * 0x00 gives 256. With 4 or more length bytes, nothing more is read and 0 is returned.
     */
    int readBerLength() {
        int length = 0;
        int maxBytes = 0x7F;
        byte b1 = buffer.get();
        if((b1 & 0x80) != 0) {
          int octets = (b1 & maxBytes);
          if(octets < 4) {
              for(int i=0; i<octets; i++) {
                length = (length << 8) | (buffer.get()&0xFF);
              }
          }
        } else length = (b1 & maxBytes);
        return length;
    }

    /**
     * Maps the version integer to a name. Values above 3 give null, which decodeSnmp takes as not
     * SNMP.
     */
    static String snmpVersionName(byte version) {
        String name = null;
        switch(version&0xFF) {
            case 0: name = "1"; break;
            case 1: name = "2c"; break;
            case 2: name = "2u"; break;
            case 3: name = "3"; break;
        }
        return name;
    }

    static String snmpPduName(int pdu) {
        String name = null;
        switch(pdu) {
            case 0xA0: name = "get_req"; break;
            case 0xA1: name = "getnext_req"; break;
            case 0xA2: name = "get_resp"; break;
            case 0xA3: name = "set_req"; break;
            case 0xA4: name = "trap_req"; break;
            case 0xA5: name = "getbulk_req"; break;
            case 0xA6: name = "inform_req"; break;
            case 0xA7: name = "trapv2_req"; break;
            case 0xA8: name = "getreport"; break;
        }
        return name;
    }
    
    /**
     * Checks the SNMP message framing byte by byte: a SEQUENCE tag, a nonzero BER length, then an
     * INTEGER of length 1 holding a known version. For versions 1, 2c and 2u it then reads the
     * community OCTET STRING and names the PDU tag. Version 3 stops after the version.
     */
    private void decodeSnmp(int currentCount) {
        protocol = Protocol.UNKNOWN;
        int offset = buffer.position();
        if(0x30 != buffer.get()) return; // sequence tag
        int bytecount = readBerLength();
        if(bytecount == 0) return;
        if(0x02 != buffer.get()) return; // integer type
        if(0x01 != buffer.get()) return; // length
        String version = snmpVersionName(buffer.get());
        if(version == null) return;
        stack.add("snmp");
        sink.put("snmp_offset", offset - start, currentCount);
        sink.put("requests", Codec.requestCount);
        sink.put("snmpversion",version, currentCount);
        sink.put("snmpbytes",bytecount, currentCount);
        if("3".equals(version)) return; // further decode tricky
        if(0x04 != buffer.get()) return; // octet string type
        int communityLength = readBerLength();
        StringBuilder communityName = new StringBuilder();
        for(int i=0; i<communityLength; i++) {
            int c = (int) buffer.get();
            communityName.append((char) c);
        }
        sink.put("snmpcommunity",communityName.toString(), currentCount);
        int pdu = buffer.get() & 0xFF;
        String pduname = snmpPduName(pdu);
        if(pduname!=null) sink.put("snmppdu",pduname, currentCount);
    }

    /**
     * Splits the first byte into a 2-bit leap, a 3-bit version and a 3-bit mode. Mode 6 with leap
     * 0 reads the control header, and mode 7 reads the private header for version 2. All other
     * packets read the standard header through the transmit timestamp. Decoding always ends here.
     */
    private void decodeNtp(int currentCount) {
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        byte field = (byte) buffer.get();
        int leap = (field>>>6)&0x3;
        int version = (field>>>3)&0x7;
        int mode = field&0x7;
        if(leap==0 && mode==6) {
            // Mode 6 control message
            stack.add("ntp");
            sink.put("ntp_offset", offset - start, currentCount);
            sink.put("requests", Codec.requestCount);
            sink.put("ntpversion", version, currentCount);
            sink.put("ntpmode", mode, currentCount);
            if(leap==0) {
                byte operation = (byte) buffer.get();
                // The response flag is bit 7 of the op byte, so 0x82 is a response with operation
                // 2.
                boolean response = ((operation>>>5)&0x7 & 0x4) != 0;
                operation &= 0x1F;
                short sequence = (short) buffer.getShort();
                short status = (short) buffer.getShort();
                short assoc = (short) buffer.getShort();
                short offsetv = (short) buffer.getShort();
                short length = (short) buffer.getShort();
                sink.put("ntpctlresponse", response, currentCount);
                sink.put("ntpctloperation", (int) operation, currentCount);
                sink.put("ntpctloffset", unsignedShort(offsetv), currentCount);
                sink.put("ntpctlbytes", unsignedShort(length), currentCount);
            }
        } else if(mode==7) {
            // Mode 7 private message
            stack.add("ntp");
            sink.put("ntp_offset", offset - start, currentCount);
            sink.put("ntpversion", version, currentCount);
            sink.put("ntpmode", mode, currentCount);
            if(version == 2){
                // In mode 7 the two leap bits are the response and more flags. The byte count is
                // the 12-bit item count times the 12-bit item size, so 3 items of 72 bytes give
                // 216.
                boolean response = (leap&0x2) != 0;
                boolean more  = (leap&0x1) != 0;
                byte sequenceno = (byte) buffer.get();
                byte impl = (byte) buffer.get();
                byte request = (byte) buffer.get();
                int err_numitems = buffer.getShort();
                int mbz_itemsize = buffer.getShort();
                int numitems = err_numitems & 0xFFF;
                int itemsize = mbz_itemsize & 0xFFF;
                sink.put("ntppvtresponse", response, currentCount);
                sink.put("ntppvtimpl", unsignedByte(impl), currentCount);
                sink.put("ntppvtreq", unsignedByte(request), currentCount);
                sink.put("ntppvtbytes", itemsize*numitems, currentCount);
            }
        } else {
            byte stratum = (byte) buffer.get();
            byte poll = (byte) buffer.get();
            byte precision = (byte) buffer.get();
            int rootDelay = buffer.getInt();
            int rootDispersion = buffer.getInt();
            // reference id is either a printable code or an IPv4 address
            StringBuilder refId = new StringBuilder();
            // The reference id is kept as text only when its first byte is printable and later
            // bytes stay printable until zero padding begins, so 'G' 'P' 'S' 0 gives "GPS". A
            // non-printable first byte, a later nonzero non-printable byte, or text after padding
            // makes it an Ipv4Address built from the four bytes.
            byte[] refBytes = new byte[4];
            boolean refString = false;
            boolean padding = false;
            for(int i=0; i<refBytes.length; i++) {
                byte c = (byte) buffer.get();
                if(c>32 && c<=126) {
                    if(i == 0) {
                        refId.append((char) c);
                        refString = true;
                    } else if(!padding) refId.append((char) c);
                    else refString = false;
                } else if(c == 0) {
                    padding = true;
                } else {
                    refString = false;
                }
                refBytes[i] = c;
            }
            Object ref = refString ? refId.toString() : new Ipv4Address(refBytes);
            long refTs = buffer.getLong();
            long origTs = buffer.getLong();
            long rxTs = buffer.getLong();
            long txTs = buffer.getLong();
            stack.add("ntp");
            sink.put("ntp_offset", offset - start, currentCount);
            sink.put("ntpversion", version, currentCount);
            sink.put("ntpmode", mode, currentCount);
            sink.put("ntpstratum", unsignedByte(stratum), currentCount);
            sink.put("ntpreferenceid", ref, currentCount);
        }
    }

    /**
     * Collects printable ASCII (33-126) from the position to payloadEnd, or to the buffer's limit
     * when payloadEnd is unset or beyond it, joining runs with single spaces. "GET /a\r\nHost: x"
     * gives "GET /a Host: x". It consumes everything it scans, so later readers start at that end.
     */
    private String readPayloadText() {
        // printable characters, runs separated by a single space
        boolean inWord = false;
        boolean pendingSpace = false;
        StringBuilder sb = new StringBuilder();
        int limit = buffer.limit();
        if(payloadEnd != -1 && payloadEnd < limit) limit = payloadEnd;
        while(buffer.position() < limit) {
            byte b = (byte) buffer.get();
            if(b>32 && b<=126) {
                if(pendingSpace) {
                    sb.append(' ');
                    pendingSpace = false;
                }
                sb.append((char) b);
                inWord = true;
            } else if(inWord) {
                inWord = false;
                pendingSpace = true;
            }
        }
        return sb.toString();
    }

    /**
     * Treats the whole payload as chargen text, records it and the request count, and copies it to
     * "strings" when that is enabled.
     */
    private void decodeChargen(int currentCount) {
        // RFC 864
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        String p = readPayloadText();
        stack.add("chargen");
        sink.put("chargen_offset", offset - start, currentCount);
        sink.put("requests", Codec.requestCount);
        sink.put("chargen", p, currentCount);
        if(decodeStrings && p.length() > 0) sink.put("strings", (Object) p);
    }

    /**
     * Reads the payload text and records an SSDP layer only when it starts with a NOTIFY, M-SEARCH
     * or 200 OK start line. The text goes to "strings" either way when that is enabled.
     */
    private void decodeSsdp(int currentCount) {
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        String p = readPayloadText();
        if( p.startsWith("NOTIFY * HTTP/1.1")) {
            stack.add("ssdp");
            sink.put("ssdp_offset", offset - start, currentCount);
            sink.put("requests", Codec.requestCount);
            sink.put("ssdpstartline", (Object) "NOTIFY");
        } else if( p.startsWith("M-SEARCH * HTTP/1.1")) {
            stack.add("ssdp");
            sink.put("ssdp_offset", offset - start, currentCount);
            sink.put("requests", Codec.requestCount);
            sink.put("ssdpstartline", (Object) "M-SEARCH");
        } else if( p.startsWith("HTTP/1.1 200 OK")) {
            stack.add("ssdp");
            sink.put("ssdp_offset", offset - start, currentCount);
            sink.put("requests", Codec.requestCount);
            sink.put("ssdpstartline", (Object) "HTTP");
        }
        if(decodeStrings && p.length() > 0) sink.put("strings", (Object) p);
    }

    /**
     * Request line: one of six methods, whitespace, then the target up to the next whitespace.
     * Response line: HTTP/version, whitespace, then the status.
     */
    static Pattern httpRequestPattern = Pattern.compile("^(GET|HEAD|POST|PUT|DELETE|OPTIONS)\\s(\\S+)");
    static Pattern httpResponsePattern = Pattern.compile("^HTTP/(\\S+)\\s(\\S+)");

    /**
     * Chooses request or response parsing from the destination port stored under the bare
     * tcpdestinationport key, which belongs to the first TCP layer. "GET /index.html HTTP/1.1"
     * gives method GET and url /index.html, and "HTTP/1.1 200 OK" gives protocol 1.1 and status
     * 200. A non-numeric status is left out.
     */
    private void decodeHttp(int currentCount) {
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        String p = readPayloadText();
        Integer dstport = (Integer) sink.get("tcpdestinationport");
        if(isHttpPort(dstport)) {
            Matcher m = httpRequestPattern.matcher(p);
            if(m.find()) {
                String method = m.group(1);
                String url = m.group(2);
                stack.add("http");
                sink.put("http_offset", offset - start, currentCount);
                sink.put("requests", Codec.requestCount);
                sink.put("httpmethod", method, currentCount);
                sink.put("httpurl", url, currentCount);
            }
        } else {
            Matcher m = httpResponsePattern.matcher(p);
            if(m.find()) {
                String protocol = m.group(1);
                String status = m.group(2);
                stack.add("http");
                sink.put("http_offset", offset - start, currentCount);
                sink.put("requests", Codec.requestCount);
                sink.put("httpprotocol", protocol, currentCount);
                try {
                    sink.put("httpstatus", Long.valueOf(status), currentCount);
                } catch(NumberFormatException e) {
                    // status is not numeric, leave it out
                }
            }
        }
        if(decodeStrings && p.length() > 0) sink.put("strings", (Object) p);
    }

    /**
     * Checks for a handshake record (content type 22) with version 3.1-3.4 and walks a ClientHello
     * or ServerHello as far as its extensions or cipher suite. Protocol is set to UNKNOWN first,
     * so decoding ends whatever is found.
     */
    private void decodeTls(int currentCount) {
        // TLS Handshake Protocol
        // Note: this does not decode the full handshake - no certificates
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        int contentType = unsignedByte((byte)buffer.get());
        if(contentType != 22) return;
        byte majorVersion = (byte) buffer.get();
        byte minorVersion = (byte) buffer.get();
        if(majorVersion != 3 || minorVersion < 1 || minorVersion > 4) return;
        int recordLength = unsignedShort((short) buffer.getShort());
        int handshakeType = unsignedByte((byte) buffer.get());
        if(handshakeType == 0x1) {
            // ClientHello
            int handshakeLength = (unsignedByte((byte) buffer.get()) << 16) | ((short) buffer.getShort());
            majorVersion = (byte) buffer.get();
            minorVersion = (byte) buffer.get();
            if(majorVersion != 3 || minorVersion < 3 || minorVersion > 4) return;
            int timestamp = buffer.getInt(); 	// may be invalid - free running
            buffer.position(buffer.position()+28);     		// random 28 bytes
            int sessionIdLength = unsignedByte((byte) buffer.get()); 
            buffer.position(buffer.position()+sessionIdLength); //session ID
            int cipherSuitesLength = unsignedShort((short) buffer.getShort());
            buffer.position(buffer.position()+cipherSuitesLength);
            int compressionLength = unsignedByte((byte) buffer.get());
            buffer.position(buffer.position()+compressionLength);
            int extensionsLength = unsignedShort((short) buffer.getShort());
            if(extensionsLength == 0) return;
            // A ClientHello with no extensions, or whose first extension type is not 0, returns
            // here.
            int extensionType = unsignedShort((short) buffer.getShort());
            if(extensionType != 0) return;
        } else if(handshakeType == 0x2) {
            // ServerHello
            int handshakeLength = (unsignedByte((byte) buffer.get()) << 16) | ((short) buffer.getShort());
            buffer.get();
            buffer.get();
            if(majorVersion != 3 || minorVersion < 1 || minorVersion > 4) return;
            int timestamp = buffer.getInt(); 	// may be invalid - just unix time of the server
            buffer.position(buffer.position() + 28);     		// random 28 bytes
            int sessionIdLength = unsignedByte((byte) buffer.get()); 
            buffer.position(buffer.position()+sessionIdLength); //session ID
            int cipherSuite = unsignedShort((short) buffer.getShort());
        } else return;
    }

    /**
     * Request line: a SIP method, whitespace, then a sip: URI whose remainder up to the next
     * whitespace becomes siptarget. Responses do not match.
     */
    static Pattern sipRequestPattern = Pattern.compile("^(INVITE|ACK|BYE|REGISTER|CANCEL|OPTIONS|PRACK|SUBSCRIBE|NOTIFY|PUBLISH|INFO|REFER|MESSAGE|UPDATE)\\ssip:(\\S+)");

    private void decodeSip(int currentCount) {
        int offset = buffer.position();
        protocol = Protocol.UNKNOWN;
        String p = readPayloadText();
        Matcher m = sipRequestPattern.matcher(p);
        if(m.find()) {
            String method = m.group(1);
            String target = m.group(2);
            stack.add("sip");
            sink.put("sip_offset", offset - start, currentCount);
            sink.put("requests", Codec.requestCount);
            sink.put("sipmethod", method, currentCount);
            sink.put("siptarget", target, currentCount);
        }
        if(decodeStrings && p.length() > 0) sink.put("strings", (Object) p);
    }

    /**
     * Called by decode after the loop. It records any printable text left after the last decoded
     * layer under "strings", and it leaves the decoder in the UNKNOWN state whether or not the
     * loop ended there.
     */
    private void recordPayloadText() {
        protocol = Protocol.UNKNOWN;
        String p = readPayloadText();
        if(decodeStrings && p.length() > 0) sink.put("strings", (Object) p);
    }
}
