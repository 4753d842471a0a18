/*
 * Decodes one captured packet held in a ByteBuffer, walking its nested headers from a given
 * starting protocol and reporting fields as named attributes to an AttributeSink. decodeLayers
 * drives the walk: each pass calls the decode method chosen by the protocol field. That method
 * reads its header at the buffer's current position, records attributes tagged with an index from
 * countProtocol, usually appends a short name to protocolStack, and sets protocol to the next
 * layer or to UNKNOWN. The buffer position is the only cursor, so each decoder must leave it at
 * the start of whatever follows. IPv4 and IPv6 set payloadEnd, which TCP, RTCP and the text
 * decoders later treat as the end of the payload. After the walk, the joined stack is recorded as
 * "stack" and, when the static collectStrings flag is on, the remaining printable bytes as
 * "strings".
 */
package com.pelnotec.rt;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance handles one packet: construct it with the buffer positioned at the first header,
 * the sink and the starting protocol, then call decodeLayers once. protocolCounts and
 * protocolStack live on the instance and are never cleared, so a second decodeLayers call would
 * continue the indexes and the stack from the first.
 */
class PacketDecoder {

    /**
     * Only some of these values have a case in decodeLayers; any other value ends decoding there.
     * VLAN and IEEE8022LLC never become the current protocol in the shown code; decodeEthernet
     * uses them only as countProtocol keys. UNKNOWN is the stop marker every decoder sets when
     * nothing further is parsed.
     */
    enum ProtocolType {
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
        POS,
        IEEE80211MAC,
        IEEE80211_AMPDU,
        IEEE80211_AMSU_SUBFRAME,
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
        ARP,
        IPv4,
        IPv6,
        ICMP,
        ICMP6,
        GRE,
        ESP,
        TCP,
        UDP,
        DNS,
        RTP,
        RTCP,
        SNMP,
        NTP,
        CHARGEN,
        SSDP,
        VXLAN,
        GENEVE,
        CAPWAP,
        SIP,
        HTTP,
        HTTPS
    }

    /**
     * Static and shared by all instances, filled once by the static block below; it maps a numeric
     * code to the ProtocolType that decoding should start from.
     */
    static HashMap<Integer,ProtocolType> etherTypes = new HashMap<Integer,ProtocolType>();

    static {
        etherTypes.put(0x0001,ProtocolType.ETHERNET);
        etherTypes.put(0x000b,ProtocolType.IPv4);
        etherTypes.put(0x000c,ProtocolType.IPv6);
        etherTypes.put(0x000f,ProtocolType.IEEE80211MAC);
    }

    /**
     * Returns null for any code not put in the map, because that is what HashMap.get returns for a
     * missing key.
     */
    static ProtocolType protocolByEtherType(int etherType) { return etherTypes.get(etherType); }

    /**
     * Thin wrappers over DecodeUtil so the decoders below can call them unqualified; the decoders
     * pass raw signed Java bytes, shorts and ints read from the buffer.
     */
    static int unsignedByte(byte b) { return DecodeUtil.toUnsignedByte(b); }
    static int unsignedShort(short s) { return DecodeUtil.toUnsignedShort(s); }
    static long unsignedInt(int i) { return DecodeUtil.toUnsignedInt(i); }

    /**
     * Wrapper over DecodeUtil.bitString; the second argument is the bit width, for example 8 for
     * the IPv4 TOS byte and 9 for the TCP flags.
     */
    static String formatBits(int bits, int length) { return DecodeUtil.bitString(bits, length); }

    /**
     * Static, so one switch applies to every decoder instance at once. When true, the CHARGEN,
     * SSDP, HTTP and SIP decoders and the end of decodeLayers record printable payload text under
     * "strings".
     */
    static boolean collectStrings = false;

    /**
     * Both toggles change the shared static flag; decoders already running see the new value the
     * next time they test it.
     */
    static void enableStrings() { collectStrings = true; }
    static void disableStrings() { collectStrings = false; }

    // state
    ByteBuffer buffer;
    long start;
    /**
     * Receives every attribute; decodeHttp also reads one back from it.
     */
    AttributeSink recorder;
    /**
     * The layer the next decodeLayers pass will decode. Each decode method overwrites it, and
     * UNKNOWN ends the walk.
     */
    ProtocolType protocol;
    /**
     * Short names such as "eth", "q", "ip" and "tcp", appended in the order the headers are
     * recognised and joined with '.' at the end of decodeLayers.
     */
    ArrayList<String> protocolStack;
    /**
     * Absolute buffer position of the first header. Every *_offset attribute is measured from it;
     * for example an IPv4 header at position 30 with startOffset 16 gives ip_offset 14.
     */
    int startOffset;
    /**
     * Absolute buffer position where the current IP packet's payload ends, or -1 until an IPv4 or
     * IPv6 header has been decoded. A nested IP header overwrites it with its own value.
     */
    int payloadEnd;

    // construct parser to process packet
    PacketDecoder(ByteBuffer b, AttributeSink l, ProtocolType t) {
        buffer = b;
        start = start;
        recorder = l;
        protocol = t;
        protocolStack = new ArrayList<String>();
        // The offset base is taken from the buffer's position at construction time, so the caller
        // must position the buffer at the first header before creating the decoder.
        startOffset = b.position();
        // -1 means no IP header has set a payload end yet; readPrintable then falls back to the
        // buffer limit.
        payloadEnd = -1;
    }

    // track number of instances of each protocol within packet
    HashMap<ProtocolType, Integer> protocolCounts = new HashMap<ProtocolType,Integer> ();

    /**
     * Returns a zero-based instance index per protocol type: 0 on the first call for a type, then
     * 1, 2 and so on. Two stacked VLAN tags therefore get indexes 0 and 1. The map stores the last
     * index handed out, not a count.
     */
    int countProtocol(ProtocolType t) {
        Integer n = protocolCounts.get(t);
        if(n == null) {
            n = new Integer(0);
        } else {
            n = new Integer(n.intValue() + 1);
        }
        protocolCounts.put(t,n);
        return n.intValue();
    }

    /**
     * A type/length value at or below this is read as an 802.3 length rather than a protocol type,
     * which sends decodeEthernet into its LLC branch.
     */
    static final int maxEthernetLength = 1500;
    /**
     * Compared directly with signed bytes read from the buffer; 48, 2 and 4 are all within the
     * positive byte range, so no unsigned conversion is needed.
     */
    static final byte snmpSequenceTag = 48;
    static final byte tlsServerHelloType = 2;
    static final byte snmpOctetStringTag = 4;

    // decode the layers of the packet
    // for each header nested within the packet we count the number 
    // of instances of that header type, and use that index to tag 
    // metrics for that header instance - e.g. 2nd VLAN header 
    void decodeLayers() throws Exception {
        // Each pass remembers where it started, runs one decoder and then checks both stop
        // conditions below. A decoder that hands over to another protocol leaves the buffer at
        // that protocol's first byte.
        for(;;) {
            int offset = buffer.position();
            switch(protocol) {
            case ETHERNET: decodeEthernetHeader(countProtocol(ProtocolType.ETHERNET)); break;
            // Wi-Fi headers draw their index from the ETHERNET counter, so Ethernet and Wi-Fi
            // headers in one packet share a single index sequence.
            case IEEE80211MAC: decodeWifi(countProtocol(ProtocolType.ETHERNET)); break;
            case LLDP: decodeLldp(countProtocol(ProtocolType.LLDP)); break;
            case IEEESLOW: decodeSlowProtocol(countProtocol(ProtocolType.IEEESLOW)); break;
            case TRILL: decodeTrill(countProtocol(ProtocolType.TRILL)); break;
            case PBB: decodePbb(countProtocol(ProtocolType.PBB)); break;
            case MPLS: decodeMpls(countProtocol(ProtocolType.MPLS)); break;
            case AOE: decodeAoe(countProtocol(ProtocolType.AOE)); break;
            case FCOE: decodeFcoe(countProtocol(ProtocolType.FCOE)); break;
            case FCIP: decodeFcip(countProtocol(ProtocolType.FCIP)); break;
            case FCP: decodeFcp(countProtocol(ProtocolType.FCP)); break;
            case ARP: decodeArp(countProtocol(ProtocolType.ARP)); break;
            case IPv4: decodeIpv4(countProtocol(ProtocolType.IPv4)); break;
            case IPv6: decodeIpv6(countProtocol(ProtocolType.IPv6)); break;
            case ICMP: decodeIcmp(countProtocol(ProtocolType.ICMP)); break;
            case ICMP6: decodeIcmp6(countProtocol(ProtocolType.ICMP6)); break;
            case GRE: decodeGre(countProtocol(ProtocolType.GRE)); break;
            case ESP: decodeEsp(countProtocol(ProtocolType.ESP)); break;
            case TCP: decodeTcp(countProtocol(ProtocolType.TCP)); break;
            case UDP: decodeUdp(countProtocol(ProtocolType.UDP)); break;
            case DNS: decodeDns(countProtocol(ProtocolType.DNS)); break;
            case VXLAN: decodeVxlan(countProtocol(ProtocolType.VXLAN)); break;
            case GENEVE: decodeGeneve(countProtocol(ProtocolType.GENEVE)); break;
            case CAPWAP: decodeCapwap(countProtocol(ProtocolType.CAPWAP)); break;
            case SNMP: decodeSnmp(countProtocol(ProtocolType.SNMP)); break;
            case NTP: decodeNtp(countProtocol(ProtocolType.NTP)); break;
            case RTP: decodeRtp(countProtocol(ProtocolType.RTP)); break;
            case RTCP: decodeRtcp(countProtocol(ProtocolType.RTCP)); break;
            case CHARGEN: decodeChargen(countProtocol(ProtocolType.CHARGEN)); break;
            case SSDP: decodeSsdp(countProtocol(ProtocolType.SSDP)); break;
            case HTTP: decodeHttp(countProtocol(ProtocolType.HTTP)); break;
            // HTTPS is decoded by decodeTls.
            case HTTPS: decodeTls(countProtocol(ProtocolType.HTTPS)); break;
            case SIP: decodeSip(countProtocol(ProtocolType.SIP)); break;
            // Types without a decoder here, such as TOKENRING or PPP, end the walk.
            default: protocol = ProtocolType.UNKNOWN; break;
            }
            if(protocol == ProtocolType.UNKNOWN) break;
            // Progress guard: if a decoder returns without moving the position, as decodeFcip
            // does, the loop stops instead of running the same protocol again forever.
            if(buffer.position() <= offset) break;
        }
        // String collection runs after the header walk and starts wherever decoding left the
        // buffer.
        if(collectStrings) emitPayloadStrings();
        // The stack is joined with '.' into a value such as "eth.q.ip.udp.dns"; no "stack"
        // attribute is recorded when no decoder added a name.
        int sz = protocolStack.size();
        if(sz > 0) {
            StringWriter sw = new StringWriter();
            for(int i = 0; i < sz; i++) {
                if(i > 0) sw.append('.');
                sw.append(protocolStack.get(i));
            }
            recorder.setAttribute("stack",sw.toString());
        }
    }

    /**
     * Reads the 2-byte type/length field that follows the MAC addresses, unwinds any VLAN tags and
     * LLC/SNAP headers in front of the real type, records that type and chooses the next protocol.
     * decodeEthernetHeader and decodeWifi both call it with their own index.
     */
    private void decodeEthernet(int index) {
        int offset = buffer.position();
        int ethertype = unsignedShort(buffer.getShort());
        // Each of these type values is followed by a 2-byte tag control field and then another
        // type field, so stacked tags are peeled off one after another until a non-tag type
        // appears.
        while(ethertype == 0x8100 || ethertype == 0x88a8 || 
              ethertype == 0x9100 || ethertype == 0x9200 ||
              ethertype == 0x9300) {
            int vlanTag = unsignedShort(buffer.getShort());
            // The low 12 bits give the VLAN ID and the top 3 bits the priority. For example, tag
            // 0x6064 gives vlan 0x064 = 100 and priority 3.
            int vlan = vlanTag & 0x0fff;
            int priority = (vlanTag >>> 13) & 0x07;
            int i = countProtocol(ProtocolType.VLAN);
            protocolStack.add("q");
            recorder.setIndexedAttribute("vlan", new Integer(vlan), i);
            recorder.setIndexedAttribute("priority", new Integer(priority), i);
            ethertype = unsignedShort(buffer.getShort());
        }
        // Values up to 1500 are frame lengths, so an 802.2 LLC header follows instead of a type.
        // The length itself is recorded as llcbytes.
        if(ethertype <= maxEthernetLength) {
            // The first LLC byte is the high byte of this short and is recorded as llcdsap; the
            // second is the low byte and is recorded as llcssap.
            int llc = unsignedShort(buffer.getShort());
            int ctl = unsignedByte(buffer.get());
            int i = countProtocol(ProtocolType.IEEE8022LLC);
            protocolStack.add("llc");
            recorder.setIndexedAttribute("llcbytes", new Integer(ethertype), i);
            recorder.setIndexedAttribute("llcssap", new Integer(llc & 0x00ff), i);
            recorder.setIndexedAttribute("llcdsap", new Integer((llc >>> 8) & 0x00ff), i);
            recorder.setIndexedAttribute("llcctl", new Integer(ctl), i);
            // The version nibble is peeked with an absolute get so that the IP decoder still reads
            // the whole first byte itself.
            if(llc == 0x0606) {
                // IP over 802.2
                int version = (buffer.get(buffer.position()) >>> 4) & 15;
                if(version == 4) this.protocol = ProtocolType.IPv4;
                else if(version == 6) this.protocol = ProtocolType.IPv6;
                else this.protocol = ProtocolType.UNKNOWN;
                return;
            } else if(llc == 0x9898) {
                // ARP over 802.2
                this.protocol = ProtocolType.ARP;
                return;
            } else if(llc != 0xaaaa) {
                // we only handle IP or ARP
                this.protocol = ProtocolType.UNKNOWN;
                return;
            }
            // 802.2 with SNAP
            StringWriter sw = new StringWriter();
            // The three OUI bytes are printed as six hex digits, each byte high nibble first,
            // using MacAddress.hexDigits.
            byte[] eui = new byte[3];
            buffer.get(eui);
            for(int b = 0; b < eui.length; b++) {
                byte v = eui[b];
                sw.append(MacAddress.hexDigits[(v & 0xf0) >> 4]);
                sw.append(MacAddress.hexDigits[(v & 0x0f)]);
            }
            recorder.setIndexedAttribute("llcsnapoui", sw.toString(), i);
            int pid = unsignedShort(buffer.getShort());
            recorder.setIndexedAttribute("llcsnapprotocol", new Integer(pid), i);
            // Decoding continues only when the control byte is 3 and the OUI is all zero; in that
            // case the SNAP protocol ID is treated as the type field.
            if(ctl != 0x0003 ||
               eui[0] != 0x00 ||
               eui[1] != 0x00 ||
               eui[2] != 0x00) {
                // only handle protocol ID 
                this.protocol = ProtocolType.UNKNOWN;
                return;
            }
            ethertype = pid;
        }                
        // Recorded after tag and LLC unwinding, so a VLAN-tagged IPv4 frame records 0x0800 (2048)
        // here, not the tag value.
        recorder.setIndexedAttribute("ethernetprotocol", new Integer(ethertype), index);
        // start decoding from current position
        // will eventually reach end of the packet
        switch(ethertype) {
        // Only the types listed map to a decoder; any other type ends the walk.
        case 0x0800: this.protocol = ProtocolType.IPv4; break;
        case 0x0806: this.protocol = ProtocolType.ARP; break;
        case 0x86dd: this.protocol = ProtocolType.IPv6; break;
        case 0x8847: this.protocol = ProtocolType.MPLS; break;
        case 0x8809: this.protocol = ProtocolType.IEEESLOW; break;
        case 0x22f3: this.protocol = ProtocolType.TRILL; break;
        case 0x88e7: this.protocol = ProtocolType.PBB; break;
        case 0x88CC: this.protocol = ProtocolType.LLDP; break;
        case 0x88a2: this.protocol = ProtocolType.AOE; break;
        case 0x8906: this.protocol = ProtocolType.FCOE; break;
        default: this.protocol = ProtocolType.UNKNOWN; break;
        }          
    }

    /**
     * Decodes the 14-byte Ethernet header as two addresses followed by the type field, which
     * decodeEthernet handles.
     */
    private void decodeEthernetHeader(int index) throws Exception {
        int offset = buffer.position();
        // The addresses are read in wire order, destination first, so each MacAddress read must
        // leave the buffer at the next field.
        MacAddress dst = new MacAddress(buffer);
        MacAddress src = new MacAddress(buffer);
        this.protocolStack.add("eth");
        recorder.setIndexedAttribute("eth_offset",new Integer(offset - startOffset),index);
        recorder.setIndexedAttribute("macdestination",dst,index);
        recorder.setIndexedAttribute("macsource",src,index);
        // The broadcast, multicast and unicast flags are all taken from the destination address.
        recorder.setIndexedAttribute("isbroadcast",new Boolean(dst.isBroadcast()),index);
        recorder.setIndexedAttribute("ismulticast",new Boolean(dst.isMulticast()),index);
        recorder.setIndexedAttribute("isunicast",new Boolean(dst.isUnicast()),index);
        // The buffer now sits on the type/length field, which is where decodeEthernet expects to
        // start.
        decodeEthernet(index);
    }

    /**
     * Decodes an 802.11 MAC header, maps its three or four addresses onto source, destination and
     * BSSID from the DS bits, and continues into decodeEthernet only for unprotected frames of
     * type 2.
     */
    private void decodeWifi(int index) {
        int offset = buffer.position();
        // header
        byte flags1 = buffer.get();
        // In the first frame-control byte, the version is in the low 2 bits, the type in the next
        // 2 and the subtype in the high 4. For example, 0x88 gives type 2 and subtype 8.
        int version = (flags1 & 0x03);
        int type = (flags1 >>> 2) & 0x03;
        int subtype = (flags1 >>> 4) & 0x0f;
        byte flags2 = buffer.get();
        // Skips the 2 bytes between the flag byte and the first address; the getShort after the
        // third address skips another 2 before any fourth address.
        buffer.getShort();
        MacAddress a1 = new MacAddress(buffer);
        MacAddress a2 = new MacAddress(buffer);
        MacAddress a3 = new MacAddress(buffer);
        buffer.getShort();
        // Bit 0 of the second flag byte is toDS, bit 1 is fromDS and bit 6 (0x40) marks a
        // protected frame.
        int toDS = (flags2 & 0x01) != 0 ? 1 : 0;
        int fromDS = (flags2 & 0x02) != 0 ? 1 : 0;
        int wep = (flags2 & 0x40) != 0 ? 1 : 0;
        MacAddress dst = null;
        MacAddress bssid = null;
        MacAddress src = null;
        // The DS bits decide which address is which. For example, toDS 0 and fromDS 1 gives
        // destination a1, BSSID a2 and source a3. With both bits set, a fourth address is read as
        // the source and no BSSID is recorded.
        if(toDS == 1) {
            dst = a3;
            if(fromDS == 1) {
                src = new MacAddress(buffer);
            } else {
                src = a2;
                bssid = a1;
            }
        } else {
            dst = a1;
            if(fromDS == 1) {
                src = a3;
                bssid = a2;
            } else {
                src = a2;
                bssid = a3;
           } 
        }
        this.protocolStack.add("wifi");
        recorder.setIndexedAttribute("wifi_offset",new Integer(offset - startOffset),index);
        // The type, subtype and flag attributes use setAttribute without an index, unlike the
        // address attributes below.
        recorder.setAttribute("wifitype", new Integer(type));
        recorder.setAttribute("wifisubtype", new Integer(subtype));
        recorder.setAttribute("wififlags", formatBits(unsignedByte(flags2),8));
        if(bssid != null) recorder.setIndexedAttribute("bssid", bssid, index);
        recorder.setIndexedAttribute("macreciever", a1, index);
        recorder.setIndexedAttribute("mactransmitter", a2, index);
        recorder.setIndexedAttribute("macsource", src, index);
        recorder.setIndexedAttribute("macdestination", dst, index);
        recorder.setIndexedAttribute("isbroadcast",new Boolean(dst.isBroadcast()),index);
        recorder.setIndexedAttribute("ismulticast",new Boolean(dst.isMulticast()),index);
        recorder.setIndexedAttribute("isunicast",new Boolean(dst.isUnicast()),index);
        // Only unprotected frames of type 2 continue. An LLC/SNAP header (AA AA 03 and a 3-byte
        // OUI) is skipped, then decodeEthernet reads the next two bytes as a type/length field.
        if(type == 2 && wep == 0) {
            // The absolute getShort peeks at the next two bytes without moving the position; only
            // a match advances past the 6-byte LLC/SNAP header.
            if(unsignedShort(buffer.getShort(buffer.position())) == 0xAAAA) buffer.position(buffer.position() + 6);
            decodeEthernet(index);
        } else this.protocol = ProtocolType.UNKNOWN;
    }

    /**
     * Records only the subtype byte of the slow-protocol header and then ends decoding.
     */
    private void decodeSlowProtocol(int index) {
        int offset = buffer.position();
        int subtype = unsignedByte(buffer.get());
        protocolStack.add("slow");
        recorder.setIndexedAttribute("slow_offset",new Integer(offset - startOffset),index);
        recorder.setIndexedAttribute("slowsubtype",new Integer(subtype),index);
        protocol = ProtocolType.UNKNOWN;
    }

    private void decodeTrill(int index) {
        int offset = buffer.position();
        short flags = buffer.getShort();
        // The top two bits must hold version 0 and the next two reserved bits must be zero.
        // Otherwise decoding stops, with the 2 flag bytes already consumed.
        int version = (flags >>> 14) & 0x03;
        int reserved = (flags >>> 12) & 0x03;
        if(version != 0 || reserved != 0) {
            this.protocol = ProtocolType.UNKNOWN;
            return;
        }
        protocolStack.add("trill");
        recorder.setIndexedAttribute("trill_offset",new Integer(offset - startOffset),index);
        // Bits 6 to 10 give the option length in 4-byte words and the low 6 bits the hop count.
        // For example, flags 0x0045 give one option word and 5 hops.
        int options = (flags >>> 6) & 0x1f;
        recorder.setAttribute("trilloptions",new Integer(options));
        int hopcount = flags & 0x3f;
        recorder.setAttribute("trillhops",new Integer(hopcount));
        int bridgeout = unsignedShort(buffer.getShort());
        recorder.setIndexedAttribute("trillbridgeout",new Integer(bridgeout),index);
        int bridgein = unsignedShort(buffer.getShort());
        recorder.setIndexedAttribute("trillbridgein",new Integer(bridgein),index);
        // skip past options
        for(int i = 0; i < options; i++) buffer.getInt();
        // The TRILL header is followed by a complete inner Ethernet header.
        this.protocol = ProtocolType.ETHERNET;
    }

    private void decodePbb(int index) {
        int offset = buffer.position();
        // The top byte holds the flags and the low 24 bits the service instance ID; for example,
        // header 0x00001234 gives isid 4660.
        int header = buffer.getInt();
        int flags = (header >>> 24) & 0xff;
        int isid = (header & 0x00ffffff);
        protocolStack.add("pbb");
        recorder.setIndexedAttribute("pbb_offset",new Integer(offset - startOffset),index);
        recorder.setAttribute("pbbflags", formatBits(flags, 8));
        recorder.setAttribute("pbbisid",new Integer(isid));
        // An inner Ethernet header follows the 4-byte PBB tag.
        this.protocol = ProtocolType.ETHERNET;
    }

    /**
     * Reads the MPLS label stack, records the labels joined with '-' (for example "16-17") and
     * guesses the payload type from its first nibble.
     */
    private void decodeMpls(int index) {
        int offset = buffer.position();
        boolean sbit = false;
        ArrayList<Integer> labels = new ArrayList<Integer>();
        // Reads 4-byte entries until one has the bottom-of-stack bit 0x100 set. If that bit never
        // appears, getInt eventually throws BufferUnderflowException, which decodeLayers passes on
        // to its caller.
        do {
            int header = buffer.getInt();
            // The label is the top 20 bits. For example, entry 0x00010140 gives label 16, has the
            // bottom-of-stack bit set, and has TTL 0x40.
            int label = (header >>> 12) & 0x000fffff;
            int exp = (header >>> 9) & 0x07;
            sbit = (header & 0x100) == 0x100;
            int ttl = (header & 0xff);
            labels.add(new Integer(label));
        } while(!sbit);
        StringWriter sw = new StringWriter();
        for(int i = 0; i < labels.size(); i++) {
            if(i > 0) sw.append('-');
            sw.append(Integer.toString(labels.get(i).intValue()));
        }        
        protocolStack.add("mpls");
        recorder.setIndexedAttribute("mpls_offset",new Integer(offset - startOffset),index);
        recorder.setIndexedAttribute("mplslabels",sw.toString(),index);
        // The payload carries no type field, so the version nibble is peeked: 4 means IPv4, 6
        // means IPv6, and anything else is decoded as an inner Ethernet header.
        int version = (buffer.get(buffer.position()) >>> 4) & 15;
        if(version == 4) this.protocol = ProtocolType.IPv4;
        else if(version == 6) this.protocol = ProtocolType.IPv6;
        else this.protocol = ProtocolType.ETHERNET;
    }

    // 802.1AB Link Layer Discovery Protocol
    private void decodeLldp(int index) {
        int offset = buffer.position();
        protocolStack.add("lldp");
        recorder.setIndexedAttribute("lldp_offset",new Integer(offset - startOffset),index);
        // Set before parsing so decoding always ends after LLDP, however the TLV loop exits.
        protocol = ProtocolType.UNKNOWN;
        // Walks TLVs until the buffer limit or an all-zero header, which marks the end of the
        // LLDPDU.
        while(buffer.position() < buffer.limit()) {
            // The 16-bit header packs a 7-bit type above a 9-bit length. For example, 0x0207 gives
            // type 1 with 7 value bytes.
            int header = unsignedShort(buffer.getShort());
            if(header == 0) break;
            int type = (header >>> 9) & 0x7f;
            int length = (header & 0x01ff);
            // The TLV end is computed before any value bytes are read, so the reposition at the
            // bottom of the loop skips whatever a case leaves unread, including unknown types and
            // subtypes.
            int end = buffer.position() + length;
            switch (type) {
            case 1: // Chassis ID
                // The subtype byte counts toward the TLV length, which is why the string cases
                // below read length - 1 bytes.
                int idsubtype = unsignedByte(buffer.get());
                switch(idsubtype) {
                case 1:
                    if(length > 1) {
                        byte[] name = new byte[length - 1];
                        buffer.get(name);
                        try { recorder.setIndexedAttribute("lldpchassisphysalias", new String(name,"US-ASCII"), index); } catch (UnsupportedEncodingException ex) {}
                    }
                    break;
                case 2:
                    if(length > 1) {
                        byte[] name = new byte[length - 1];
                        buffer.get(name);
                        try { recorder.setIndexedAttribute("lldpchassisifalias", new String(name,"US-ASCII"), index); } catch (UnsupportedEncodingException ex) {}
                    }
                    break;
                case 3:
                    if(length > 1) {
                        byte[] name = new byte[length - 1];
                        buffer.get(name);
                        try { recorder.setIndexedAttribute("lldpchassisport", new String(name,"US-ASCII"), index); } catch (UnsupportedEncodingException ex) {}
                    }
                    break;
                case 4: // MAC Address
                    MacAddress ma = new MacAddress(buffer);
                    recorder.setIndexedAttribute("lldpchassismac", ma, index);
                    break;
                case 6:
                    if(length > 1) {
                        byte[] name = new byte[length - 1];
                        buffer.get(name);
                        try { recorder.setIndexedAttribute("lldpchassisifname", new String(name,"US-ASCII"), index); } catch (UnsupportedEncodingException ex) {}
                    }
                    break;
                case 7: // Locally Assigned
                    if(length > 1) {
                        byte[] name = new byte[length - 1];
                        buffer.get(name);
                        try { recorder.setIndexedAttribute("lldpchassislocal", new String(name,"US-ASCII"), index); } catch (UnsupportedEncodingException ex) {}
                    }
                    break;
                default:
                    break;
                }
                break;
            case 2: // Port ID
                int portsubtype = unsignedByte(buffer.get());
                switch(portsubtype) {
                case 1: // Interface Alias
                    if(length > 1) {
                        byte[] name = new byte[length - 1];
                        buffer.get(name);
                        try { recorder.setIndexedAttribute("lldpportifalias", new String(name,"US-ASCII"), index); } catch (UnsupportedEncodingException ex) {}
                    }
                    break;
                case 2: // Port Component
                    if(length > 1) {
                        byte[] name = new byte[length - 1];
                        buffer.get(name);
                        try { recorder.setIndexedAttribute("lldpportphysalias", new String(name,"US-ASCII"), index); } catch (UnsupportedEncodingException ex) {}
                    }
                    break;
                case 3: // MAC Address
                    MacAddress ma = new MacAddress(buffer);
                    recorder.setIndexedAttribute("lldpportmac", ma, index);
                    break;
                case 5: // Interface Name
                    if(length > 1) {
                        byte[] name = new byte[length - 1];
                        buffer.get(name);
                        try { recorder.setIndexedAttribute("lldpportifname", new String(name,"US-ASCII"), index); } catch (UnsupportedEncodingException ex) {}
                    }
                    break;
                case 6: // Circuit ID
                    if(length > 1) {
                        byte[] name = new byte[length - 1];
                        buffer.get(name);
                        try { recorder.setIndexedAttribute("lldpportcircuitid", new String(name,"US-ASCII"), index); } catch (UnsupportedEncodingException ex) {}
                    }
                    break;
                case 7: // Locally Assigned
                    if(length > 1) {
                        byte[] name = new byte[length - 1];
                        buffer.get(name);
                        try { recorder.setIndexedAttribute("lldpportlocal", new String(name,"US-ASCII"), index); } catch (UnsupportedEncodingException ex) {}
                    }
                    break;
                }
                break;
            case 3: // Time To Live
                int ttl = unsignedShort(buffer.getShort());
                recorder.setIndexedAttribute("lldpttl", new Integer(ttl), index);
                break;
            case 4: // Port Description
                // These TLVs have no subtype byte, so the full TLV length is taken as the string.
                byte[] portdescr = new byte[length];
                buffer.get(portdescr);
                try { recorder.setIndexedAttribute("lldpportdescr", new String(portdescr,"US-ASCII"), index); } catch (UnsupportedEncodingException ex) {}
                break;
            case 5: // System Name
                byte[] sysname = new byte[length];
                buffer.get(sysname);
                try { recorder.setIndexedAttribute("lldpsysname", new String(sysname,"US-ASCII"), index); } catch (UnsupportedEncodingException ex) {}
                break;
            case 6: // System Description
                byte[] sysdescr = new byte[length];
                buffer.get(sysdescr);
                try { recorder.setIndexedAttribute("lldpsysdescr", new String(sysdescr,"US-ASCII"), index); } catch (UnsupportedEncodingException ex) {}
                break;
            case 7: // Capabilities
                // Read only when the value is exactly 4 bytes: the supported-capabilities bits
                // followed by the enabled-capabilities bits.
                if(length == 4) {
                    String cap = formatBits(buffer.getShort(),16);
                    String enb = formatBits(buffer.getShort(),16);
                    recorder.setIndexedAttribute("lldpcapabilities", cap, index);
                    recorder.setIndexedAttribute("lldpcapabilitiesenabled", enb, index);
                }
                break;
            }
            // skip to end of TLV (rest should be pad bytes before the next header)
            buffer.position(end);
        }
    }

    /**
     * Decodes an ATA-over-Ethernet header. For version 1 it records the target as
     * "e<major>.<minor>" and the command name with a "_response" suffix on replies, then always
     * ends decoding.
     */
    private void decodeAoe(int index) {
        int offset = buffer.position();
        this.protocolStack.add("aoe");
        recorder.setAttribute("requests",DecodeUtil.requestIncrement);
        recorder.setIndexedAttribute("aoe_offset",new Integer(offset - startOffset),index);
        byte header = buffer.get();
        // The version is the high nibble of the first byte; other versions record only aoeversion.
        int version = (header >>> 4) & 0x0f;
        recorder.setIndexedAttribute("aoeversion", new Integer(version), index);
        if(version == 1) {
            // Bit 3 (0x08) of the first byte marks a response.
            boolean response = (header & 0x0f & 8) != 0;
            byte error = buffer.get();
            short major = buffer.getShort();
            byte minor = buffer.get();
            // Both parts are printed as unsigned numbers; for example, major 1 and minor 2 give
            // "e1.2".
            String majors = "e" + Integer.toString(unsignedShort(major)) + "." + Integer.toString(unsignedByte(minor));
            recorder.setIndexedAttribute("aoetarget", majors, index);
            String cmd = null;
            byte command = buffer.get();
            // For command 0, the 4-byte tag is skipped, then the next byte's bit 0 selects write or
            // read, and the ATA command byte two bytes later is recorded as aoeatacmd.
            switch(command) {
            case 0:
                buffer.getInt(); // tag
                boolean write = (buffer.get() & 1) != 0;
                cmd = write ? "write" : "read";
                buffer.getShort(); // error/feature and sector count
                byte cmdcode = buffer.get();
                recorder.setIndexedAttribute("aoeatacmd",new Integer(unsignedByte(cmdcode)), index);
                break;
            case 1:
                cmd = "query";
                break;
            case 2:
                cmd = "macmask";
                break;
            case 3:
                cmd = "resrel";
                break;
            default:
                break;
            }
            // Commands above 3 leave cmd null, so no aoeoperation is recorded for them.
            if(cmd != null) {
                if(response) cmd += "_response";
                recorder.setIndexedAttribute("aoeoperation", cmd, index);
            }
        }
        this.protocol = ProtocolType.UNKNOWN;
    }

    /**
     * Decodes an FCoE frame up to the Fibre Channel type byte and chooses FCIP or FCP from it;
     * every other path ends decoding.
     */
    private void decodeFcoe(int index) {
        int offset = buffer.position();
        this.protocolStack.add("fc");
        recorder.setIndexedAttribute("fc_offset",new Integer(offset - startOffset),index);
        // Skips 12 bytes and then 2 more before the byte whose nibbles are read as ver and sof.
        buffer.position(buffer.position() + 12); 
        buffer.getShort();
        byte version = buffer.get();
        int ver = (version >>> 4) & 0x0f;
        int sof = version & 0x0f;
        FcAddress dst = new FcAddress(buffer);
        byte fctl0 = buffer.get();
        FcAddress src = new FcAddress(buffer);
        recorder.setIndexedAttribute("fcsource",src,index);
        recorder.setIndexedAttribute("fcdestination",dst,index);
        // The next-protocol choice is made only when the high nibble is 0 and the low nibble,
        // reused as r_ctl, is 6; in that case 15 more bytes are skipped to reach the payload.
        if(ver == 0) {
            byte type = buffer.get();
            recorder.setIndexedAttribute("fcddtype",new Integer(unsignedByte(type)),index);
            int r_ctl = sof;
            if(r_ctl == 0x6) {
                buffer.position(buffer.position() + 15);
                // Type 0x05 continues as FCIP and 0x08 as FCP; any other type ends decoding.
                switch((int)type) {
                case 0x05:
                    this.protocol = ProtocolType.FCIP;
                    break;
                case 0x08:
                    this.protocol = ProtocolType.FCP;
                    break;
                default:
                    this.protocol = ProtocolType.UNKNOWN;
                }				
            } else this.protocol = ProtocolType.UNKNOWN;
        } else this.protocol = ProtocolType.UNKNOWN;
    }

    /**
     * Maps an unsigned opcode (0 to 255) to a short name and returns null for any opcode not
     * listed, so callers must check before recording.
     */
    public static String scsiOpName(int opcode) {
        String name = null;
        switch(opcode) {
        case 0x00:	 name = "TESTUNITRDY"; break;
        case 0x03:	 name = "REQSENSE"; break;
        case 0x04:	 name = "FORMATUNIT"; break;
        case 0x07:	 name = "REASSIGNBLKS"; break;
        case 0x08:	 name = "READ6"; break;
        case 0x0a:	 name = "WRITE6"; break;
        case 0x12:	 name = "INQUIRY"; break;
        case 0x15:	 name = "MODESELECT6"; break;
        case 0x16:	 name = "RESERVE6"; break;
        case 0x17:	 name = "RELEASE6"; break;
        case 0x18:	 name = "COPY"; break;
        case 0x1a:	 name = "MODESENSE6"; break;
        case 0x1b:	 name = "STARTSTOPUNIT"; break;
        case 0x1c:	 name = "RCVDIAGRESULTS"; break;
        case 0x1d:	 name = "SENDDIAG"; break;
        case 0x1e:	 name = "PREVMEDREMOVAL"; break;
        case 0x25:	 name = "READCAPACITY10"; break;
        case 0x28:	 name = "READ10"; break;
        case 0x2a:	 name = "WRITE10"; break;
        case 0x2b:	 name = "SEEK10"; break;
        case 0x2e:	 name = "WRITENVERIFY10"; break;
        case 0x2f:	 name = "VERIFY10"; break;
        case 0x33:	 name = "SETLIMITS10"; break;
        case 0x34:	 name = "PREFETCH10"; break;
        case 0x35:	 name = "SYNCCACHE10"; break;
        case 0x36:	 name = "LOCKUNLKCACHE10"; break;
        case 0x37:	 name = "READDEFDATA10"; break;
        case 0x39:	 name = "COMPARE"; break;
        case 0x3a:	 name = "COPY AND VERIFY"; break;
        case 0x3b:	 name = "WRITEBUFFER"; break;
        case 0x3c:	 name = "READBUFFER"; break;
        case 0x3e:	 name = "READLONG"; break;
        case 0x3f:	 name = "WRITELONG"; break;
        case 0x40:	 name = "CHANGE_DEF"; break;
        case 0x41:	 name = "WRITESAME10"; break;
        case 0x4c:	 name = "LOGSELECT"; break;
        case 0x4d:	 name = "LOGSENSE"; break;
        case 0x50:	 name = "XDWRITE10"; break;
        case 0x51:	 name = "XPWRITE10"; break;
        case 0x52:	 name = "XDREAD10"; break;
        case 0x53:	 name = "XDWRITEREAD10"; break;
        case 0x55:	 name = "MODESELECT10"; break;
        case 0x56:	 name = "RESERVE10"; break;
        case 0x57:	 name = "RELEASE10"; break;
        case 0x5a:	 name = "MODESENSE10"; break;
        case 0x5e:	 name = "PERSRESVIN"; break;
        case 0x5f:	 name = "PERSRESVOUT"; break;
        case 0x7f:	 name = "VARLENCDB"; break;
        case 0x80:	 name = "XDWRITEEXTD16"; break;
        case 0x81:	 name = "REBUILD16"; break;
        case 0x83:	 name = "EXTCOPY"; break;
        case 0x84:	 name = "RCVCOPYRESULTS"; break;
        case 0x86:	 name = "ACCESS_CNTRL_IN"; break;
        case 0x87:	 name = "ACCESS_CNTRL_OUT"; break;
        case 0x88:	 name = "READ16"; break;
        case 0x8a:	 name = "WRITE16"; break;
        case 0x8e:	 name = "WRITENVERIFY16"; break;
        case 0x8f:	 name = "VERIFY16"; break;
        case 0x90:	 name = "PREFETCH16"; break;
        case 0x91:	 name = "SYNCCACHE16"; break;
        case 0x92:	 name = "LOCKUNLKCACHE16"; break;
        case 0x93:	 name = "WRITESAME16"; break;
        case 0x9E:	 name = "SERVICEACTIONIN16"; break;
        case 0xA0:	 name = "REPORTLUNS"; break;
        case 0xA3:	 name = "REPORTDEVICEID"; break;
        case 0xA4:	 name = "SETDEVICEID"; break;
        case 0xA8:	 name = "READ12"; break;
        case 0xAA:	 name = "WRITE12"; break;
        case 0xAE:	 name = "WRITENVERIFY12"; break;
        case 0xAF:	 name = "VERIFY12"; break;
        case 0xB3:	 name = "SETLIMITS12"; break;
        case 0xB7:	 name = "READDEFDATA12"; break;
        }
        return name; 
    }

    /**
     * Skips 12 bytes to the opcode byte, records the opcode number always and its name only when
     * scsiOpName knows it, then ends decoding.
     */
    private void decodeFcp(int index) {
        int offset = buffer.position();
        short bytes = buffer.getShort();
        buffer.position(buffer.position() + 10);
        byte opcode = buffer.get();
        String opname = scsiOpName(unsignedByte(opcode));
        recorder.setIndexedAttribute("scsiop",new Integer(unsignedByte(opcode)),index);
        if(opname != null) recorder.setIndexedAttribute("scsiopname",opname,index);
        recorder.setAttribute("requests",DecodeUtil.requestIncrement);
        this.protocol = ProtocolType.UNKNOWN;
    }

    // FCIP payload is not decoded
    private void decodeFcip(int index) {
    }

    /**
     * Decodes the fixed 8-byte ARP header and, for the IPv4-over-Ethernet layout only, the four
     * addresses. It always ends decoding.
     */
    private void decodeArp(int index) {
        int offset = buffer.position();
        this.protocolStack.add("arp");
        recorder.setAttribute("requests",DecodeUtil.requestIncrement);
        recorder.setIndexedAttribute("arp_offset",new Integer(offset - startOffset),index);
        short hardwareType = buffer.getShort();
        short protocolType = buffer.getShort();
        byte hardwareSize = buffer.get();
        byte protocolSize = buffer.get();
        short operationCode = buffer.getShort();
        recorder.setIndexedAttribute("arphardwaretype",new Integer(unsignedShort(hardwareType)),index);
        recorder.setIndexedAttribute("arpprotocoltype",new Integer(unsignedShort(protocolType)),index);
        recorder.setIndexedAttribute("arpoperation",new Integer(unsignedShort(operationCode)),index);
        // Addresses are read only when the protocol type is 0x0800 with 6-byte hardware and 4-byte
        // protocol addresses; other layouts record just the header fields.
        if(protocolType == 0x0800 && hardwareSize == 6 && protocolSize == 4) {
            // limit to Ethernet/IP ARP
            recorder.setIndexedAttribute("arpmacsender",new MacAddress(buffer),index);
            recorder.setIndexedAttribute("arpipsender",new IpAddress(buffer),index);
            recorder.setIndexedAttribute("arpmactarget",new MacAddress(buffer),index);
            recorder.setIndexedAttribute("arpiptarget",new IpAddress(buffer),index);
        }
        this.protocol = ProtocolType.UNKNOWN;
    }

    /**
     * Decodes an IPv4 header, records its fields, skips options, sets payloadEnd and chooses the
     * next protocol from the protocol byte. Non-zero fragment offsets stop decoding after the
     * header.
     */
    private void decodeIpv4(int index) throws Exception {
        int offset = buffer.position();
        byte v_ihl = buffer.get();
        int version = (v_ihl >>> 4) & 0x0f;
        // On a version mismatch the first byte has already been consumed, so decodeLayers sees
        // progress and stops on UNKNOWN.
        if(version != 4) {
            this.protocol = ProtocolType.UNKNOWN;
            return;
        }
        // The header length is counted in 4-byte words, so 5 means a 20-byte header without
        // options.
        int ihl = (v_ihl & 0x0f);
        byte tos = buffer.get();
        // DSCP is the top 6 bits of the TOS byte and ECN the low 2. For example, TOS 0xB8 gives
        // DSCP 46 and ECN 0; the & 0x3f discards the sign bits from the signed byte.
        int dscp = (tos >>> 2) & 0x3f;
        int ecn = (tos & 0x03);
        short totalLength = buffer.getShort();
        short id = buffer.getShort();
        short frag_offset = buffer.getShort();
        // The low 13 bits are the fragment offset and the top 3 the flags. For example, 0x4000
        // gives flags 2 and offset 0.
        int offset_bits = (frag_offset & 0x1fff);
        int flags = (frag_offset >>> 13);
        byte ttl = buffer.get();
        byte protocol = buffer.get();
        short checksum = buffer.getShort();
        IpAddress src = new IpAddress(buffer);
        IpAddress dst = new IpAddress(buffer);
        this.protocolStack.add("ip");
        recorder.setIndexedAttribute("ip_offset",new Integer(offset - startOffset),index);
        recorder.setIndexedAttribute("iptos",formatBits(unsignedByte(tos),8),index);
        recorder.setIndexedAttribute("ipecn",formatBits(ecn,2),index);
        recorder.setIndexedAttribute("ipdscp",new Integer(dscp),index);
        recorder.setIndexedAttribute("ipdscpname",DecodeUtil.dscpName(dscp),index);
        recorder.setIndexedAttribute("ipttl", new Integer(ttl & 0xff),index);
        recorder.setIndexedAttribute("ipprotocol", new Integer(protocol & 0xff),index);
        int bytes = unsignedShort(totalLength);
        recorder.setIndexedAttribute("ipbytes", new Integer(bytes),index);
        recorder.setIndexedAttribute("ipid", new Integer(unsignedShort(id)),index);
        recorder.setIndexedAttribute("ipflags",formatBits(flags,3),index);
        recorder.setIndexedAttribute("ipfragoffset",new Integer(offset_bits),index);
        recorder.setIndexedAttribute("ipsource",src,index);
        recorder.setIndexedAttribute("ipdestination",dst,index);
        // skip IP options
        if(ihl > 5) {
            // Each option word is skipped with one getInt; for example, ihl 6 skips 4 bytes.
            for(int i = 5; i < ihl; i++) buffer.getInt();
        }
        // Only non-first fragments stop here. A first fragment has offset 0 and is still decoded
        // further even when more fragments follow.
        if(offset_bits > 0) {
            // don't try to decode fragments
            this.protocol = ProtocolType.UNKNOWN;
            return;
        }
        // Absolute end of the IP payload. For example, a header at position 14 with total length
        // 60 gives 74.
        payloadEnd = (offset + bytes);
        // The local byte named protocol is the header field; this.protocol is the decoder state
        // being set. 0x04 and 0x29 continue into a nested IPv4 or IPv6 header, which gets the next
        // index.
        switch(protocol) {
        case 0x01: this.protocol = ProtocolType.ICMP; break;
        case 0x04: this.protocol = ProtocolType.IPv4; break;
        case 0x06: this.protocol = ProtocolType.TCP; break;
        case 0x11: this.protocol = ProtocolType.UDP; break;
        case 0x29: this.protocol = ProtocolType.IPv6; break;
        case 0x2f: this.protocol = ProtocolType.GRE; break;
        case 0x32: this.protocol = ProtocolType.ESP; break;
        default: this.protocol = ProtocolType.UNKNOWN; break;
        }
    }

    /**
     * Decodes an IPv6 header, skips the listed extension headers, sets payloadEnd and chooses the
     * next protocol from the final next-header value.
     */
    private void decodeIpv6(int index) {
        int offset = buffer.position();
        // The version nibble is peeked without consuming, so the getInt below still reads all 4
        // leading bytes.
        int version = (buffer.get(buffer.position()) >>> 4) & 0x0f;
        if(version != 6) {
            this.protocol = ProtocolType.UNKNOWN;
            return;
        }
        int vtf = buffer.getInt();
        // traffic class follows the 4-bit version field
        int tos =  (vtf >>> 20) & 0x00ff;
        int flow =  vtf & 0x000fffff;
        int dscp = (tos >>> 2) & 0x3f;
        int ecn = (tos & 0x03);
        // The payload length excludes the fixed 40-byte header but includes any extension headers.
        int bytes = unsignedShort(buffer.getShort());
        int next = unsignedByte(buffer.get());
        int hlimit = unsignedByte(buffer.get());
        Ip6Address src = new Ip6Address(buffer);
        Ip6Address dst = new Ip6Address(buffer);
        protocolStack.add("ip6");
        recorder.setIndexedAttribute("ip6_offset",new Integer(offset - startOffset),index);
        recorder.setIndexedAttribute("ip6tos",formatBits(tos,8),index);
        recorder.setIndexedAttribute("ip6ecn",formatBits(ecn,2),index);
        recorder.setIndexedAttribute("ip6dscp",new Integer(dscp),index);
        recorder.setIndexedAttribute("ip6dscpname",DecodeUtil.dscpName(dscp),index);
        recorder.setIndexedAttribute("ip6ttl",new Integer(hlimit),index);
        recorder.setIndexedAttribute("ip6source",src,index);
        recorder.setIndexedAttribute("ip6destination",dst,index);
        // ip6bytes and ip6nexthdr are recorded without an index, unlike the other IPv6 fields.
        recorder.setAttribute("ip6bytes",new Integer(bytes));
        ArrayList<Integer> extensionHeaders = null;
        // Each listed next header value is skipped using its length field, in 8-byte units, or
        // 4-byte units for an Authentication Header (51). The values are collected in order and
        // recorded as ip6extensions, for example "0-43".
        while(next == 0 || next == 43 || next == 44 || next == 51 || next == 60 ||
              next == 135 || next == 139 || next == 140 || next == 253 || next == 254) {
            if(extensionHeaders == null) extensionHeaders = new ArrayList<Integer>();
            extensionHeaders.add(new Integer(next));
            int unit = (next == 51) ? 4 : 8;
            next = unsignedByte(buffer.get());
            // The 2 bytes already read plus 6 plus the unit times the length byte cover the whole
            // extension header. For example, length 0 means 8 bytes in total.
            int hopbyhopdata = 6 + (unsignedByte(buffer.get()) * unit);
            buffer.position(buffer.position() + hopbyhopdata);
        }
        if(extensionHeaders != null) {
            StringWriter sw = new StringWriter();
            for(int i = 0; i < extensionHeaders.size(); i++) {
                if(i > 0) sw.append('-');
                sw.append(Integer.toString(extensionHeaders.get(i).intValue()));
            }        
            recorder.setIndexedAttribute("ip6extensions",sw.toString(),index);
        }
        recorder.setAttribute("ip6nexthdr",new Integer(next));
        // The 40 bytes of fixed header are added back. For example, a header at position 14 with
        // payload length 20 gives payloadEnd 74.
        payloadEnd = (offset + bytes + 40);
        switch(next) {
        case 0x01: this.protocol = ProtocolType.ICMP; break;
        case 0x04: this.protocol = ProtocolType.IPv4; break;
        case 0x06: this.protocol = ProtocolType.TCP; break;
        case 0x11: this.protocol = ProtocolType.UDP; break;
        case 0x2f: this.protocol = ProtocolType.GRE; break;
        case 0x32: this.protocol = ProtocolType.ESP; break;
        case 0x3a: this.protocol = ProtocolType.ICMP6; break;
        default: this.protocol = ProtocolType.UNKNOWN; break;
        }
    }

    /**
     * Decodes an ICMP header, records the echo sequence number for echo messages, and for
     * destination-unreachable messages reads the enclosed IPv4 header to record what was
     * unreachable. Every path ends decoding.
     */
    private void decodeIcmp(int index) {
        int offset = buffer.position();
        this.protocolStack.add("icmp");
        recorder.setAttribute("requests",DecodeUtil.requestIncrement);
        recorder.setIndexedAttribute("icmp_offset",new Integer(offset - startOffset),index);
        int icmptype = unsignedByte(buffer.get());
        int icmpcode = unsignedByte(buffer.get());
        short checksum = buffer.getShort();
        recorder.setIndexedAttribute("icmptype",new Integer(icmptype),index);
        recorder.setIndexedAttribute("icmpcode",new Integer(icmpcode),index);
        // Types 8 and 0 carry an identifier and a sequence number; only the sequence number is
        // recorded.
        if(icmptype == 8 || icmptype == 0) {
            // echo request/reply
            short id = buffer.getShort();
            short seqno = buffer.getShort();
            recorder.setIndexedAttribute("icmpseqno",new Integer(unsignedShort(seqno)),index);
        }
        // Only type 3 goes on to parse the quoted packet.
        if(icmptype != 3) {
            // not destination unreachable
            protocol = ProtocolType.UNKNOWN;
            return;
        }
        // destination unreachable
        buffer.getInt(); // unused
        // enclosed IP header
        byte version = buffer.get();
        if(((version >>> 4) & 0x0f) != 4) {
            this.protocol = ProtocolType.UNKNOWN;
            return;
        }
        // Options in the quoted header are skipped so the port read for code 3 lands on the quoted
        // transport header.
        int ihl = (version & 0x0f);
        byte tos = buffer.get();
        int bytes = unsignedShort(buffer.getShort());
        short id = buffer.getShort();
        short frag_offset = buffer.getShort();
        byte ttl = buffer.get();
        byte protocol = buffer.get();
        buffer.getShort();
        IpAddress src = new IpAddress(buffer);
        IpAddress dst = new IpAddress(buffer);
        if(ihl > 5) {
            for(int i = 5; i < ihl; i++) buffer.getInt();
        }
        // Codes 0 and 1 record the quoted destination address, code 2 the quoted protocol number,
        // and code 3 the quoted destination port.
        switch(icmpcode) {
        case 0: // net unreachable
            recorder.setIndexedAttribute("icmpunreachablenet",dst,index);
            break;
        case 1: // host unreachable
            recorder.setIndexedAttribute("icmpunreachablehost",dst,index);
            break;
        case 2: // protocol unreachable
            recorder.setIndexedAttribute("icmpunreachableprotocol",new Integer(unsignedByte(protocol)),index);
            break;
        case 3: // port unreachable
            // Only the destination port is recorded, prefixed with the quoted protocol. For
            // example, a quoted UDP packet to port 53 gives "udp_53"; other protocols record
            // nothing.
            int sport = buffer.getShort() & 0x0000ffff;
            int dport = buffer.getShort() & 0x0000ffff;
            switch(protocol) {
            case 0x06: // TCP
                recorder.setIndexedAttribute("icmpunreachableport", "tcp_" + Integer.toString(dport), index); 
                this.protocol = ProtocolType.UNKNOWN;
                return;
            case 0x11: // UDP
                recorder.setIndexedAttribute("icmpunreachableport", "udp_" + Integer.toString(dport), index); 
                this.protocol = ProtocolType.UNKNOWN;
                return;
            }
            this.protocol = ProtocolType.UNKNOWN;
            return;
        default:
            break;
        }
        this.protocol = ProtocolType.UNKNOWN;
    }

    /**
     * Decodes an ICMPv6 header and records type-specific fields for echo, MLDv1, router
     * advertisement, neighbour messages and redirect. For destination-unreachable messages it
     * reads the quoted IPv6 packet. Every path ends decoding.
     */
    private void decodeIcmp6(int index) {
        int offset = buffer.position();
        this.protocolStack.add("icmp6");
        recorder.setAttribute("requests",DecodeUtil.requestIncrement);
        recorder.setIndexedAttribute("icmp6_offset",new Integer(offset - startOffset),index);
        int icmptype = unsignedByte(buffer.get());
        int icmpcode = unsignedByte(buffer.get());
        short checksum = buffer.getShort();
        recorder.setIndexedAttribute("icmp6type",new Integer(icmptype),index);
        recorder.setIndexedAttribute("icmp6code",new Integer(icmpcode),index);
        // Types 128 and 129 carry an identifier and a sequence number; only the sequence number is
        // recorded.
        if(icmptype == 128 || icmptype == 129) {
            // echo request/reply
            short id = buffer.getShort();
            short seqno = buffer.getShort();
            recorder.setIndexedAttribute("icmp6seqno",new Integer(unsignedShort(seqno)),index);
        }
        else if(icmptype == 130 || icmptype == 131 || icmptype == 132) {
            // MLDv1 query/report/done
            int maxdelay = unsignedShort(buffer.getShort());
            buffer.getShort(); // reserved 0
            Ip6Address ip = new Ip6Address(buffer);
            recorder.setIndexedAttribute("icmp6mldmaxrespdelay",new Integer(maxdelay),index);
            recorder.setIndexedAttribute("icmp6mldaddress", ip, index);
        }
        else if(icmptype == 133) {
            // router solicitation
        }
        else if(icmptype == 134) {
            // router advertisement
            byte jumplimit = buffer.get();
            byte flags = buffer.get();
            // M is the top bit of the flag byte and O the next one.
            boolean M = (flags & (1 << 7)) != 0;
            boolean O = (flags & (1 << 6)) != 0;
            int lifetime = unsignedShort(buffer.getShort());
            // The reachable time and retransmit timer are recorded as Longs through unsignedInt so
            // values with the top bit set stay positive.
            int reachabletime = (int)buffer.getInt();
            int retranstimer = (int)buffer.getInt();
            recorder.setIndexedAttribute("icmp6racurhoplim",new Integer(unsignedByte(jumplimit)),index);
            recorder.setIndexedAttribute("icmp6ramanagedconfig",new Boolean(M),index);
            recorder.setIndexedAttribute("icmp6raotherconfig",new Boolean(O),index);
            recorder.setIndexedAttribute("icmp6ralifetime",new Integer(lifetime),index);
            recorder.setIndexedAttribute("icmp6rareachabletime",new Long(unsignedInt(reachabletime)),index);
            recorder.setIndexedAttribute("icmp6raretranstimer",new Long(unsignedInt(retranstimer)),index);
        }
        else if(icmptype == 135) {
            // neighbour solicitation
            buffer.getInt(); // unused
            Ip6Address target = new Ip6Address(buffer);
            recorder.setIndexedAttribute("icmp6nstarget",target,index);
            
        }
        else if(icmptype == 136) {
            // neighbour advertisement
            int flags = (int)buffer.getInt();
            // The router, solicited and override flags are the top three bits of the first 32-bit
            // word.
            boolean router = (flags & (1 << 31)) != 0;
            boolean solicited = (flags & (1 << 30)) != 0;
            boolean override = (flags & (1 << 29)) != 0;
            Ip6Address target = new Ip6Address(buffer);
            recorder.setIndexedAttribute("icmp6narouter",new Boolean(router),index);
            recorder.setIndexedAttribute("icmp6nasolicit",new Boolean(solicited),index);
            recorder.setIndexedAttribute("icmp6naoverride",new Boolean(override),index);
            recorder.setIndexedAttribute("icmp6natarget",target,index);
        }
        else if(icmptype == 137) {
            // redirect
            buffer.getInt(); // unused
            Ip6Address target = new Ip6Address(buffer);
            Ip6Address destination = new Ip6Address(buffer);
            recorder.setIndexedAttribute("icmp6redirecttarget",target,index);
            recorder.setIndexedAttribute("icmp6redirectdestination",destination,index);
        }
        
        // Handle destination unreachable below (parse error data)
        if(icmptype != 1) {
            // not destination unreachable
            protocol = ProtocolType.UNKNOWN;
            return;
        }
        // header error bytes (mostly unused)
        buffer.getInt(); // unused
        // enclosed IP header, version is checked without consuming the byte
        int version = buffer.get(buffer.position());
        // Any quoted packet that is not IPv6 ends decoding without a further attribute.
        if(((version >>> 4) & 0x0f) != 6) {
            this.protocol = ProtocolType.UNKNOWN;
            return;
        }
        int vtf = buffer.getInt();
        int bytes = unsignedShort(buffer.getShort());
        int next = unsignedByte(buffer.get());
        int hlimit = unsignedByte(buffer.get());
        Ip6Address src = new Ip6Address(buffer);
        Ip6Address dst = new Ip6Address(buffer);
        // Skips quoted extension headers with the same size rule as decodeIpv6 but records
        // nothing, so next ends as the quoted transport protocol.
        while(next == 0 || next == 43 || next == 44 || next == 51 || next == 60 ||
              next == 135 || next == 139 || next == 140 || next == 253 || next == 254) {
            int unit = (next == 51) ? 4 : 8;
            next = unsignedByte(buffer.get());
            int hopbyhopdata = 6 + (unsignedByte(buffer.get()) * unit);
            buffer.position(buffer.position() + hopbyhopdata);
        }
        // Codes 0 to 3 and 6 record the quoted destination address, code 5 the quoted source
        // address, and code 4 the quoted destination port.
        switch(icmpcode) {
        case 0: // no route to destination
            recorder.setIndexedAttribute("icmp6unreachablenoroute",dst,index);
            break;
        case 1: // communication with destination administratively prohibited
            recorder.setIndexedAttribute("icmp6unreachableprohibited",dst,index);
            break;
        case 2: // beyond scope of source address
            recorder.setIndexedAttribute("icmp6unreachablebeyondscope",dst,index);
            break;
        case 3: // address unreachable
            recorder.setIndexedAttribute("icmp6unreachableaddress",dst,index);
            break;
        case 4: // port unreachable
            // Only the destination port is recorded, for example "tcp_443" for a quoted TCP
            // segment; other next-header values record nothing.
            int sport = buffer.getShort() & 0x0000ffff;
            int dport = buffer.getShort() & 0x0000ffff;
            switch(next) {
            case 0x06: // TCP
                recorder.setIndexedAttribute("icmp6unreachableport", "tcp_" + Integer.toString(dport), index); 
                this.protocol = ProtocolType.UNKNOWN;
                return;
            case 0x11: // UDP
                recorder.setIndexedAttribute("icmp6unreachableport", "udp_" + Integer.toString(dport), index); 
                this.protocol = ProtocolType.UNKNOWN;
                return;
            }                
            this.protocol = ProtocolType.UNKNOWN;
            return;
        case 5: // source address failed ingress/egress policy
            recorder.setIndexedAttribute("icmp6unreachablesourcepolicy",src,index);
            break;
        case 6: // reject route to destination
            recorder.setIndexedAttribute("icmp6unreachablerejectroute",dst,index);
            break;
        }
        this.protocol = ProtocolType.UNKNOWN;
    }
        
    /**
     * Ports treated as HTTP by decodeTcp and decodeHttp.
     */
    private boolean isHttpPort(int port) {
        if(port == 80 || port == 8008 || port == 8080) return true;
        return false;
    }

    /**
     * Decodes a TCP header, lists its option kinds, records the payload size and hands HTTP-port
     * or port-53 traffic to the HTTP or DNS decoder.
     */
    private void decodeTcp(int index) {
        int offset = buffer.position();
        this.protocolStack.add("tcp");
        recorder.setIndexedAttribute("tcp_offset",new Integer(offset - startOffset),index);
        int src_port = buffer.getShort() & 0x0000ffff;
        recorder.setIndexedAttribute("tcpsourceport",new Integer(src_port),index);
        int dst_port = buffer.getShort() & 0x0000ffff;
        recorder.setIndexedAttribute("tcpdestinationport",new Integer(dst_port),index);
        int seq_no = buffer.getInt();
        recorder.setIndexedAttribute("tcpseqno",new Long(unsignedInt(seq_no)),index);
        int ack_no = buffer.getInt();
        recorder.setIndexedAttribute("tcpackno",new Long(unsignedInt(ack_no)),index);
        short offset_flags = buffer.getShort();
        // The low 9 bits of the offset/flags word are the flags. For example, 0x5018 gives data
        // offset 5 with flag bits 0x018.
        String flags = formatBits(offset_flags & 0x01ff,9);
        recorder.setIndexedAttribute("tcpflags",flags,index);
        // The data offset counts 4-byte words, so 5 means a 20-byte header without options.
        int doff = (offset_flags >>> 12) & 0x0f;
        recorder.setIndexedAttribute("tcpoffset",new Integer(doff),index);
        short wnd = buffer.getShort();
        recorder.setIndexedAttribute("tcpwindow", new Integer(unsignedShort(wnd)),index);
        short checksum = buffer.getShort();
        short urgentp = buffer.getShort();
        if(doff > 5) {
            // For example, doff 7 leaves 8 bytes of options after the fixed 20-byte header.
            int optlen = (doff - 5) * 4;
            int end = buffer.position() + optlen;
            StringWriter sw = null;
            while(buffer.position() < end) {
                // Option kinds are joined with '-'. For example, the bytes 02 04 05 B4 01 03 03 08
                // give "2-1-3".
                int optcode = unsignedByte(buffer.get());
                if(sw == null) sw = new StringWriter();
                else sw.append('-');
                sw.append(Integer.toString(optcode));
                switch(optcode) {
                case 0:  // end of option list
                case 1:  // no-op
                    break;
                default: // ignore contents of other options
                    // Other kinds carry a length byte that includes the kind and length bytes,
                    // hence the - 2. A length below 2 skips nothing.
                    int optionlen = unsignedByte(buffer.get()) - 2;
                    // The skip is clamped to the end of the options so a bad length cannot move
                    // the cursor into the payload.
                    buffer.position(Math.min(buffer.position() + Math.max(optionlen, 0), end));
                    break;
                }
            }
            // Ensures the payload decoders start exactly at the end of the header even when the
            // option walk stopped early.
            if(buffer.position() < end) buffer.position(end);
            recorder.setIndexedAttribute("tcpopts",sw.toString(),index);
            recorder.setIndexedAttribute("tcpoptbytes",new Integer(optlen),index);
        }
        // Depends on payloadEnd from the enclosing IP header. For example, payloadEnd 74 with the
        // TCP header ending at 54 gives 20 bytes.
        recorder.setIndexedAttribute("tcppayloadbytes",new Integer(payloadEnd - buffer.position()),index);
        // HTTP ports are tested before 53, so a segment between port 80 and port 53 is decoded as
        // HTTP.
        if(isHttpPort(src_port) || isHttpPort(dst_port)) {
            this.protocol = ProtocolType.HTTP;
        } else if(src_port == 53 || dst_port == 53) { // DNS
            this.protocol = ProtocolType.DNS;
        } else {
            // not DNS or HTTP, ignore 
            this.protocol = ProtocolType.UNKNOWN;
        }
    }

    /**
     * Decodes the 8-byte UDP header and chooses the next protocol from the ports, taking the first
     * rule that matches.
     */
    private void decodeUdp(int index) {
        int offset = buffer.position();
        this.protocolStack.add("udp");
        recorder.setIndexedAttribute("udp_offset",new Integer(offset - startOffset),index);
        int src_port = buffer.getShort() & 0x0000ffff;
        recorder.setIndexedAttribute("udpsourceport",new Integer(src_port),index);
        int dst_port = buffer.getShort() & 0x0000ffff;
        recorder.setIndexedAttribute("udpdestinationport",new Integer(dst_port),index);
        int bytes = unsignedShort(buffer.getShort());
        recorder.setIndexedAttribute("udpbytes",new Integer(bytes),index);
        short checksum = buffer.getShort();
        // The order matters: for example, source port 53 with destination port 4789 becomes DNS,
        // not VXLAN. VXLAN and GENEVE test only the destination port, and port 3544 continues
        // directly as an IPv6 header.
        if(src_port == 19 || dst_port == 19) this.protocol = ProtocolType.CHARGEN;
        else if(src_port == 53 || dst_port == 53) this.protocol = ProtocolType.DNS;
        else if(src_port == 123 || dst_port == 123) this.protocol = ProtocolType.NTP;
        else if(src_port == 161 || dst_port == 161) this.protocol = ProtocolType.SNMP;
        else if(src_port == 1900 || dst_port == 1900) this.protocol = ProtocolType.SSDP;
        else if(dst_port == 8472 || dst_port == 4789) this.protocol = ProtocolType.VXLAN;
        else if(dst_port == 6081) this.protocol = ProtocolType.GENEVE;
        else if(dst_port == 3544 || src_port == 3544) this.protocol = ProtocolType.IPv6;
        else if(dst_port == 5060 || src_port == 5060) this.protocol = ProtocolType.SIP;
        else if(dst_port > 1024 && src_port > 1024) {
            // When both ports are above 1024 their parity decides: 5004 to 5006 (both even) is
            // tried as RTP, 5005 to 5007 (both odd) as RTCP, and mixed parity stops.
            if((dst_port & 0x01) == 0 && (src_port & 0x01) == 0) this.protocol = ProtocolType.RTP;
            else if((dst_port & 0x01) == 1 && (src_port & 0x01) == 1) this.protocol = ProtocolType.RTCP;
            else this.protocol = ProtocolType.UNKNOWN;
        }
        else this.protocol = ProtocolType.UNKNOWN;
    }

    /**
     * Checks whether the bytes look like an RTP header and records the payload codec only if they
     * do; decoding always ends here.
     */
    private void decodeRtp(int index) {
        int offset = buffer.position();
        byte flags = buffer.get();
        byte payload = buffer.get();
        short seqno = buffer.getShort(); 
        int timestamp = buffer.getInt();
        int ssrc = buffer.getInt();
        // The version is the top 2 bits of the first byte and the extension flag bit 4.
        int version = (flags >>> 6) & 0x03;
        boolean extension = (flags & 0x10) == 0x10;
        // The marker bit is masked off, so payload byte 0x88 gives type 8, "PCMA".
        int pt = payload & 0x7f;
        String codec = null;
        switch(pt) {
        case 0: codec = "PCMU"; break;
        case 3: codec = "GSM"; break;
        case 4: codec = "G.723"; break;
        case 5: codec = "DVI4"; break;
        case 6: codec = "DVI4"; break;
        case 7: codec = "LPC"; break;
        case 8: codec = "PCMA"; break;
        case 9: codec = "G.722"; break;
        case 10: codec = "L16"; break;
        case 11: codec = "L16"; break;
        case 12: codec = "QCELP"; break;
        case 13: codec = "CN"; break;
        case 14: codec = "MPA"; break;
        case 15: codec = "G.728"; break;
        case 16: codec = "DVI4"; break;
        case 17: codec = "DVI4"; break;
        case 18: codec = "G.729"; break;
        case 25: codec = "CelB"; break;
        case 26: codec = "JPEG"; break;
        case 28: codec = "nv"; break;
        case 31: codec = "H.261"; break;
        case 32: codec = "MPV"; break;
        case 33: codec = "MP2T"; break;
        case 34: codec = "H.263"; break;
        default: break;
        }
        // Nothing is recorded unless the version is 2, the sequence number and timestamp are
        // non-zero, there is no extension, and the payload type is one of the static ones listed
        // above.
        if(version == 2 && seqno != 0 && timestamp != 0 && !extension && codec != null) {
            this.protocolStack.add("rtp");
            recorder.setIndexedAttribute("rtp_offset",new Integer(offset - startOffset),index);
            recorder.setIndexedAttribute("rtppayload",codec,index);
        }
        this.protocol = ProtocolType.UNKNOWN;
    }

    /**
     * Checks whether the bytes are an RTCP sender or receiver report with at least one report
     * block and, if so, records the first block's loss fraction and jitter. Decoding always ends
     * here.
     */
    private void decodeRtcp(int index) {
        int offset = buffer.position();
        byte flags = buffer.get();
        int type = unsignedByte(buffer.get());
        int length = unsignedShort(buffer.getShort());
        int ssrc = buffer.getInt();
        int version = (flags >>> 6) & 0x03;
        // This needs version 2, packet type 200 or 201, a non-zero length field, and a report
        // count in the low 5 bits above zero. It also needs payloadEnd - offset to be at least
        // length * 4; for example, length 7 needs 28 bytes.
        if(version == 2 && (type == 200 || type == 201) && length > 0 && (payloadEnd - offset) >= (length * 4) && (flags & 0x1f) > 0) {
            // skip over sender info following SR header
            if(type ==  200) {
                // Only sender reports (type 200) carry these 20 bytes of sender info before the
                // first report block.
                buffer.getLong(); // NTP timestamp
                buffer.getInt();  // RTP timestamp
                buffer.getInt();  // sender's packet count
                buffer.getInt();  // sender's octet count
            }
            // first group of receiver metrics
            buffer.getInt(); // ssrc of first source
            // The fraction byte is scaled by 256, so 64 gives 0.25.
            float loss = unsignedByte(buffer.get()) / 256.0f;
            // A 24-bit count built from one byte and one short; for example, 0x00 followed by
            // 0x0102 gives 258.
            int cumulative_lost = (unsignedByte(buffer.get()) << 16) | unsignedShort(buffer.getShort());
            buffer.getInt(); // seq
            long jitter = unsignedInt(buffer.getInt());
            buffer.getInt(); // lsr
            buffer.getInt(); // dlsr
            this.protocolStack.add("rtcp");
            recorder.setIndexedAttribute("rtcp_offset",new Integer(offset - startOffset),index);
            recorder.setIndexedAttribute("rtcplostfraction",new Float(loss),index);
            recorder.setIndexedAttribute("rtcpjitter",new Long(jitter),index);
        }
        this.protocol = ProtocolType.UNKNOWN;
    }

    /**
     * Records the SPI and sequence number as unsigned longs and stops; the rest of the payload is
     * not parsed.
     */
    private void decodeEsp(int index) {
        int offset = buffer.position();
        this.protocolStack.add("esp");
        recorder.setIndexedAttribute("esp_offset",new Integer(offset - startOffset),index);
        long spi = unsignedInt(buffer.getInt());
        recorder.setIndexedAttribute("espspi",new Long(spi),index);
        long seqno = unsignedInt(buffer.getInt());
        recorder.setIndexedAttribute("espseqno",new Long(seqno),index);
        this.protocol = ProtocolType.UNKNOWN;
    }

    /**
     * Decodes a GRE header with version 0, skips the optional fields the flags announce, records
     * any key as VSID and flow ID for Ethernet payloads, and chooses the next protocol from the
     * protocol type.
     */
    private void decodeGre(int index) {
        int offset = buffer.position();
        int flags = unsignedShort(buffer.getShort());
        // Bits 8 to 10 are the recursion control, bits 3 to 7 reserved (which must be zero) and
        // bits 0 to 2 the version (which must be zero).
        int recur = (flags >>> 8) & 0x07;
        int reserved = (flags >>> 3) & 0x1f;
        int version = (flags & 7);
        if(reserved != 0 || version != 0) {
            this.protocol = ProtocolType.UNKNOWN;
            return;
        }
        this.protocolStack.add("gre");
        recorder.setIndexedAttribute("gre_offset",new Integer(offset - startOffset),index);
        // Bits 15 to 12 announce the checksum, routing, key and sequence fields, in that order in
        // the header.
        boolean checksum_present = (flags & (1 << 15)) != 0;
        boolean routing_present = (flags & (1 << 14)) != 0;
        boolean key_present = (flags & (1 << 13)) != 0;
        boolean sequence_present = (flags & (1 << 12)) != 0;
        int protocol_type = unsignedShort(buffer.getShort());
        // Checksum and offset share one 4-byte field that is present when either flag is set.
        if(checksum_present || routing_present) {
            int checksum = unsignedShort(buffer.getShort());
            int offset2 = unsignedShort(buffer.getShort());
        }
        if(key_present) {
            int key = (int)buffer.getInt();
            // Only without checksum and sequence and with type 0x6558 is the key split. For
            // example, key 0x00001201 gives VSID 18 and flow ID "1"; a flow ID of 0 is not
            // recorded.
            if(!checksum_present && !sequence_present && protocol_type == 0x6558) {
                // treat as VSID/FlowID
                int flowid = key & 0x000000ff;
                int vsid = (key >>> 8) & 0x00ffffff;
                if(flowid != 0) {
                    recorder.setIndexedAttribute("greflowid",Integer.toString(flowid),index);
                }
                recorder.setIndexedAttribute("grevsid",new Integer(vsid),index);
            }
        }
        if(sequence_present) {
            int seqno = (int)buffer.getInt();
        }
        recorder.setIndexedAttribute("greversion",new Integer(version),index);
        recorder.setIndexedAttribute("greprotocoltype",new Integer(protocol_type),index);
        // Routing information follows the fixed fields and is not parsed, so decoding stops here.
        if(routing_present) {
            this.protocol = ProtocolType.UNKNOWN;
            return;
        }
        switch(protocol_type) {
        case 0x0800: this.protocol = ProtocolType.IPv4; break;
        case 0x86dd: this.protocol = ProtocolType.IPv6; break;
        case 0x6558: this.protocol = ProtocolType.ETHERNET; break;
        // Type 0x6558 carries an Ethernet frame. These 24 values, from 0x8200 to 0x8370 in steps
        // of 0x10, are all decoded as 802.11 frames.
        case 0x8200: case 0x8210: case 0x8220: case 0x8230: case 0x8240: case 0x8250: case 0x8260: case 0x8270: case 0x8280: case 0x8290: case 0x82a0: case 0x82b0: case 0x82c0: case 0x82d0: case 0x82e0: case 0x82f0: case 0x8300: case 0x8310: case 0x8320: case 0x8330: case 0x8340: case 0x8350: case 0x8360: case 0x8370:
            this.protocol = ProtocolType.IEEE80211MAC; break;
        default: this.protocol = ProtocolType.UNKNOWN; break;
        }
    }

    /**
     * Validates the 8-byte VXLAN header, records the VNI and continues with the inner Ethernet
     * frame.
     */
    private void decodeVxlan(int index) {
        int offset = buffer.position();
        int flags = (int)buffer.getInt();
        // The first word must be exactly 0x08000000: flag byte 0x08 and 24 zero bits.
        int flag = (flags >>> 24) & 0x00ff;
        int reserved1 = (flags & 0x00ffffff);
        int vni_and_reserved2 = (int)buffer.getInt();
        // The VNI is the top 24 bits of the second word and the low byte must be zero. For
        // example, 0x00006400 gives VNI 100.
        int vni = (vni_and_reserved2 >>> 8) & 0x00ffffff;
        int reserved2 = (vni_and_reserved2 & 0x000000ff);
        if(flag != 0x08 || reserved1 != 0 || reserved2 != 0) {
            this.protocol = ProtocolType.UNKNOWN;
            return;
        }
        protocolStack.add("vxlan");
        recorder.setIndexedAttribute("vxlan_offset",new Integer(offset - startOffset),index);
        recorder.setIndexedAttribute("vni",new Integer(vni),index);
        this.protocol = ProtocolType.ETHERNET;
    }

    /**
     * Validates the 8-byte Geneve header, records its protocol type and VNI, chooses the next
     * protocol from the type, and skips the options.
     */
    private void decodeGeneve(int index) {
        int offset = buffer.position();
        byte flags1 = buffer.get();
        // The version is the top 2 bits and the option length is the low 6 bits, counted in 4-byte
        // words.
        int version = (flags1 >>> 6) & 0x03;
        int optionlength = (flags1 & 0x3f);
        byte flags2 = buffer.get();
        int reserved1 = flags2 & 0x3f;
        int protocoltype = unsignedShort(buffer.getShort());
        int vni_and_reserved2 = (int)buffer.getInt();
        int vni = (vni_and_reserved2 >>> 8) & 0x00ffffff;
        int reserved2 = (vni_and_reserved2 & 0x000000ff);
        if(version != 0 || reserved1 != 0 || reserved2 != 0) {
            this.protocol = ProtocolType.UNKNOWN;
            return;
        }
        protocolStack.add("geneve");
        recorder.setIndexedAttribute("geneve_offset",new Integer(offset - startOffset),index);
        recorder.setIndexedAttribute("geneveprotocoltype",new Integer(protocoltype),index);
        recorder.setIndexedAttribute("genevevni",new Integer(vni),index);
        // The next protocol is chosen before the options are skipped; setting protocol does not
        // touch the buffer, so the order is harmless.
        switch(protocoltype) {
        case 0x0800: this.protocol = ProtocolType.IPv4; break;
        case 0x0806: this.protocol = ProtocolType.ARP; break;
        case 0x22f3: this.protocol = ProtocolType.TRILL; break;
        case 0x6558: this.protocol = ProtocolType.ETHERNET; break;
        case 0x86dd: this.protocol = ProtocolType.IPv6; break;
        case 0x8847: this.protocol = ProtocolType.MPLS; break;
        case 0x88a2: this.protocol = ProtocolType.AOE; break;
        case 0x8906: this.protocol = ProtocolType.FCOE; break;
        default: this.protocol = ProtocolType.UNKNOWN; break;
        }
        // For example, option length 3 skips 12 bytes, leaving the buffer on the inner header.
        for(int i = 0; i < optionlength; i++) buffer.getInt();
    }

    /**
     * Decodes a CAPWAP header, skips the optional radio MAC and wireless-specific fields, and
     * continues as an 802.11 frame when W is set, otherwise as Ethernet.
     */
    private void decodeCapwap(int index) {
        int offset = buffer.position();
        // The stack entry and offset are recorded before validation, so a rejected header still
        // appears as "capwap".
        protocolStack.add("capwap");
        recorder.setIndexedAttribute("capwap_offset",new Integer(offset - startOffset),index);
        // The first byte must be zero; otherwise decoding stops after that byte.
        int version = buffer.get(); // should be 0
        if(version != 0) {
            this.protocol = ProtocolType.UNKNOWN;
            return;
        }
        byte wb = buffer.get();
        int radiotype = (wb >>>  5);
        // A 5-bit value is built from the low 3 bits of this byte, shifted up by 2, plus the top 2
        // bits of the next short. For example, 1 and 0b10 give 6.
        int wbl = ((wb & 0x07) << 2);
        short hlen = buffer.getShort(); 
        wbl += (hlen >>> 14) & 0x03;
        // Bits 9 to 13 of the short must equal 1, or decoding stops.
        int rid = (hlen >>> 9) & 0x1f;
        if(rid != 1) {
            this.protocol = ProtocolType.UNKNOWN;
            return;
        }
        // Bits 8 down to 4 of the short are read as the W, M, F, T and R flags.
        boolean W = (hlen & (1 << 8)) != 0;
        boolean M = (hlen & (1 << 7)) != 0;
        boolean F = (hlen & (1 << 6)) != 0;
        boolean T = (hlen & (1 << 5)) != 0;
        boolean R = (hlen & (1 << 4)) != 0;
        int flags = (hlen & 0x07);
        // The header is rejected when the low 3 bits are non-zero unless M or bit 3 is set.
        if(flags != 0 && !M && (hlen & (1 << 3)) == 0) {
            this.protocol = ProtocolType.UNKNOWN;
            return;
        }
        // Skips 4 bytes before the optional fields.
        buffer.getShort(); // frag id
        buffer.getShort(); // misc
        MacAddress mac = null;
        // A 6-byte MAC is read together with the byte after it. Any other length skips length
        // bytes plus the padding DecodeUtil.paddingLength computes for length + 1.
        if(R) {
            int length = unsignedByte(buffer.get());
            if(length == 6) {
                mac = new MacAddress(buffer);
                int rssi = unsignedByte(buffer.get());
            } else {
                int padding = DecodeUtil.paddingLength(length + 1);
                buffer.position(buffer.position() + length + padding);
            }
        }
        // The T field is skipped with the same length-plus-padding rule.
        if(T) {
            int length = unsignedByte(buffer.get());
            int padding = DecodeUtil.paddingLength(length + 1);
            buffer.position(buffer.position() + length + padding);
        }
        if(W) this.protocol = ProtocolType.IEEE80211MAC;
        else this.protocol = ProtocolType.ETHERNET;
    }

    /**
     * Reads length-prefixed labels until a zero byte and appends a dot after each one. For
     * example, labels "a" and "bc" give "a.bc."; each byte becomes one char as it stands.
     */
    private String readDnsName() {
        StringWriter sw = new StringWriter();
        int fragment = 0;
        while((fragment = unsignedByte(buffer.get())) > 0) {
            for(int i = 0; i < fragment; i++) {
                char c = (char)buffer.get();
                sw.append(c);
            }
            sw.append('.');
        }
        return sw.toString();
    }

    /**
     * Returns the mnemonic with the number in brackets, for example 28 gives "AAAA(28)". Unlisted
     * types such as 60 give just "60".
     */
    static String dnsTypeName(int type) {
        String name = null;
        switch(type) {
        case 1: name = "A"; break;
        case 2: name = "NS"; break;
        case 3: name = "MD"; break;
        case 4: name = "MF"; break;
        case 5: name = "CNAME"; break;
        case 6: name = "SOA"; break;
        case 7: name = "MB"; break;
        case 8: name = "MG"; break;
        case 9: name = "MR"; break;
        case 10: name = "NULL"; break;
        case 11: name = "WKS"; break;
        case 12: name = "PTR"; break;
        case 13: name = "HINFO"; break;
        case 14: name = "MINFO"; break;
        case 15: name = "MX"; break;
        case 16: name = "TXT"; break;
        case 17: name = "RP"; break;
        case 18: name = "AFSDB"; break;
        case 19: name = "X25"; break;
        case 20: name = "ISDN"; break;
        case 21: name = "RT"; break;
        case 22: name = "NSAP"; break;
        case 23: name = "NSAP-PTR"; break;
        case 24: name = "SIG"; break;
        case 25: name = "KEY"; break;
        case 26: name = "PX"; break;
        case 27: name = "GPOS"; break;
        case 28: name = "AAAA"; break;
        case 29: name = "LOC"; break;
        case 30: name = "NXT"; break;
        case 31: name = "EID"; break;
        case 32: name = "NIMLOC"; break;
        case 33: name = "SRV"; break;
        case 34: name = "ATMA"; break;
        case 35: name = "NAPTR"; break;
        case 36: name = "KX"; break;
        case 37: name = "CERT"; break;
        case 38: name = "A6"; break;
        case 39: name = "DNAME"; break;
        case 40: name = "SINK"; break;
        case 41: name = "OPT"; break;
        case 42: name = "APL"; break;
        case 43: name = "DS"; break;
        case 44: name = "SSHFP"; break;
        case 45: name = "IPSECKEY"; break;
        case 46: name = "RRSIG"; break;
        case 47: name = "NSEC"; break;
        case 48: name = "DNSKEY"; break;
        case 49: name = "DHCID"; break;
        case 50: name = "NSEC3"; break;
        case 51: name = "NSEC3PARAM"; break;
        case 52: name = "TLSA"; break;
        case 55: name = "HIP"; break;
        case 56: name = "NINFO"; break;
        case 57: name = "RKEY"; break;
        case 58: name = "TALINK"; break;
        case 59: name = "CDS"; break;
        case 99: name = "SPF"; break;
        case 100: name = "UINFO"; break;
        case 101: name = "UID"; break;
        case 102: name = "GID"; break;
        case 103: name = "UNSPEC"; break;
        case 104: name = "NID"; break;
        case 105: name = "L32"; break;
        case 106: name = "L64"; break;
        case 107: name = "LP"; break;
        case 108: name = "EUI48"; break;
        case 109: name = "EUI64"; break;
        case 249: name = "TKEY"; break;
        case 250: name = "TSIG"; break;
        case 251: name = "IXFR"; break;
        case 252: name = "AXFR"; break;
        case 253: name = "MAILB"; break;
        case 254: name = "MAILA"; break;
        case 255: name = "ANY"; break;
        case 256: name = "URI"; break;
        case 257: name = "CAA"; break;
        case 32768: name = "TA"; break;
        case 32769: name = "DLV"; break;
        }
        return name != null ? name + "(" + type + ")" : Integer.toString(type);
    }

    /**
     * Decodes the fixed DNS header and the first question, records their fields, and always ends
     * decoding.
     */
    private void decodeDns(int index) {
        int offset = buffer.position();
        // check if TCP
        if("tcp".equals(protocolStack.get(protocolStack.size() - 1))) {
            // skip over TCP specific header
            int length = unsignedShort(buffer.getShort());
            // Over TCP, DNS messages carry a 2-byte length prefix. Only lengths from 12, a bare
            // header, to 512 are accepted; for example, 40 passes.
            if(length < 12 || length > 512) {
                this.protocol = ProtocolType.UNKNOWN;
                return;
            }
        }
        short id = buffer.getShort();
        short flags = buffer.getShort();
        // For example, flags 0x8180 give qr true, opcode 0, rd true, ra true and rcode 0.
        boolean qr = (flags & (1 << 15)) != 0;
        int opcode = (flags >>> 11) & 0x0f;
        boolean aa = (flags & (1 << 10)) != 0;
        boolean tc = (flags & (1 << 9)) != 0;
        boolean rd = (flags & (1 << 8)) != 0;
        boolean ra = (flags & (1 << 7)) != 0;
        int z =  (flags >>> 4) & 0x07;
        int rcode = (flags & 0x0f);
        short qdcount = buffer.getShort();
        short ancount = buffer.getShort();
        short nscount = buffer.getShort();
        short arcount = buffer.getShort();
        this.protocolStack.add("dns");
        recorder.setAttribute("requests",DecodeUtil.requestIncrement);
        recorder.setIndexedAttribute("dns_offset",new Integer(offset - startOffset),index);
        recorder.setIndexedAttribute("dnsid",new Integer(unsignedShort(id)),index);
        recorder.setIndexedAttribute("dnsqr", qr ? "true" : "false",index);
        recorder.setIndexedAttribute("dnsopcode", new Integer(opcode),index);
        recorder.setIndexedAttribute("dnsaa",aa ? "true" : "false",index);
        recorder.setIndexedAttribute("dnstc",tc ? "true" : "false",index);
        recorder.setIndexedAttribute("dnsrd",rd ? "true" : "false",index);
        recorder.setIndexedAttribute("dnsra",ra ? "true" : "false",index);
        recorder.setIndexedAttribute("dnsz",new Integer(z),index);
        recorder.setIndexedAttribute("dnsrcode",new Integer(rcode),index);
        recorder.setIndexedAttribute("dnsqdcount",new Integer(unsignedShort(qdcount)),index);
        recorder.setIndexedAttribute("dnsancount",new Integer(unsignedShort(ancount)),index);
        recorder.setIndexedAttribute("dnsnscount",new Integer(unsignedShort(nscount)),index);
        recorder.setIndexedAttribute("dnsarcount",new Integer(unsignedShort(arcount)),index);
        // Only the first question is decoded; the remaining questions and all other records are
        // left unread.
        if(qdcount > 0) {
            // decode first question
            String name = readDnsName();
            short qtype = buffer.getShort();
            short qclass = buffer.getShort();
            recorder.setIndexedAttribute("dnsqname", name, index);
            recorder.setIndexedAttribute("dnsqtype",new Integer(unsignedShort(qtype)),index);
            recorder.setIndexedAttribute("dnsqtypename", dnsTypeName(unsignedShort(qtype)),index);
            recorder.setIndexedAttribute("dnsqclass",new Integer(unsignedShort(qclass)),index);
        }
        this.protocol = ProtocolType.UNKNOWN;
    }

    /**
     * Reads a BER length at the current position. A first byte with the high bit clear is the
     * length itself. Otherwise its low 7 bits count the bytes that follow; for example, 0x82 0x01
     * 0x2C gives 300.
     */
    int readBerLength()    
    {	
	int len = 0;
	byte b = buffer.get();
	if ((b & 0x80) != 0) {
	    // Only counts of 0 to 3 are read. A larger count returns 0 without consuming those bytes,
	    // and decodeSnmp treats 0 as a reason to stop.
	    int sz = b & 0x7F;		
	    // cap length value at 3 bytes for now
	    if(sz < 4) {
		for (int i = 0; i < sz; i++) {
		    len <<= 8;				
		    len |= (int)buffer.get() & 0xff;
		}			
	    }
	} else len = b & 0x7F;
	
	return len;
    }

    /**
     * Maps the SNMP version INTEGER value 0 to 3 to "1", "2c", "2u" or "3" and returns null
     * otherwise.
     */
    static String snmpVersionName(byte v) { 
        String name = null;
        switch(v & 0xff) {
        case 0x00: name = "1"; break;
        case 0x01: name = "2c"; break;
        case 0x02: name = "2u"; break;
        case 0x03: name = "3"; break;
        }
        return name;
    }

    /**
     * Maps the PDU tag byte 0xa0 to 0xa8 to a short name and returns null for anything else.
     */
    static String snmpPduName(int tag) {
        String name = null;
        switch(tag) {
        case 0xa0: name = "get_req"; break;
        case 0xa1: name = "getnext_req"; break;
        case 0xa2: name = "get_resp"; break;
        case 0xa3: name = "set_req"; break;
        case 0xa4: name = "trap_req"; break;
        case 0xa5: name = "getbulk_req"; break;
        case 0xa6: name = "inform_req"; break;
        case 0xa7: name = "trapv2_req"; break;
        case 0xa8: name = "getreport"; break;
        }
        return name;
    }

    /**
     * Walks the start of an SNMP message (SEQUENCE, version INTEGER, community OCTET STRING, PDU
     * tag) and returns as soon as a byte does not fit. protocol is set to UNKNOWN first, so every
     * early return ends decoding.
     */
    private void decodeSnmp(int index) {
        int offset = buffer.position();
        // unknown by default
        this.protocol = ProtocolType.UNKNOWN;
        // look for SEQUENCE (0x30) tag 
	byte tag = buffer.get();
        // A message that does not start with a SEQUENCE is not recorded as SNMP.
        if(snmpSequenceTag != tag) return;
	// The outer SEQUENCE length is what is later recorded as snmpbytes.
	int len = readBerLength();
	if (len == 0) return;
        // look for INTEGER (0x02) tag
	tag = buffer.get();
        // The version must be an INTEGER with a one-byte length.
        if(2 != tag) return;
        // version length must be a single byte
	if (1 != buffer.get()) return;
	byte b = buffer.get();
        // Unknown version values stop decoding before anything is recorded.
        String version = snmpVersionName(b);
        if(version == null) return;
        protocolStack.add("snmp");
        recorder.setIndexedAttribute("snmp_offset",new Integer(offset - startOffset),index);
        recorder.setAttribute("requests",DecodeUtil.requestIncrement);
        recorder.setIndexedAttribute("snmpversion", version, index);
        recorder.setIndexedAttribute("snmpbytes", new Integer(len), index);
        if("3".equals(version)) {
            // not decoding SNMPv3
            return;
        }
        // look for OCTET STRING (0x04) tag
	tag = buffer.get();
        if(snmpOctetStringTag != tag) return;
	// The community is read byte by byte as chars for the BER length just read.
	int clen = readBerLength();
        StringWriter sw = new StringWriter();
        for(int i = 0; i < clen; i++) {
            char c = (char)buffer.get();
            sw.append(c);
        }
        recorder.setIndexedAttribute("snmpcommunity", sw.toString(), index);
        // The byte after the community is the PDU tag; an unlisted tag records no snmppdu.
        int pduTag = buffer.get() & 0xff;
        String pdu = snmpPduName(pduTag);
        if(pdu != null) {
            recorder.setIndexedAttribute("snmppdu", pdu, index);
        }
    }

    /**
     * Classifies an NTP packet by its mode. Control (mode 6) and private (mode 7) messages record
     * their request fields; everything else is parsed as a data message with its stratum and
     * reference ID. Every path ends decoding.
     */
    private void decodeNtp(int index) {
        int offset = buffer.position();
        // unknown by default
        this.protocol = ProtocolType.UNKNOWN;
	byte flags = buffer.get(); // flags
        // LI is the top 2 bits, the version the next 3 and the mode the low 3. For example, 0x1B
        // gives LI 0, version 3 and mode 3.
        int li = (flags >>> 6) & 0x03;
        int version = (flags >>> 3) & 0x07;
        int mode =  flags & 0x07;
        // Mode 6 counts as a control message only with LI 0; mode 6 with another LI falls through
        // to the data-message parsing below.
        if(li == 0 && mode == 6) {
            // NTP control message
            protocolStack.add("ntp");
            recorder.setIndexedAttribute("ntp_offset",new Integer(offset - startOffset),index);
            recorder.setIndexedAttribute("ntpversion",new Integer(version),index);
            recorder.setIndexedAttribute("ntpmode",new Integer(mode),index);
            if(li == 0) {
                byte rflags = buffer.get();
                // The response flag is bit 7 of the second byte and the operation the low 5 bits.
                // For example, 0x82 gives response true and operation 2.
                boolean response = ((rflags >>> 5) & 0x07 & 4) != 0;
                int operation = rflags & 0x1f;
                buffer.getShort(); // sequence
                buffer.getShort(); // status
                buffer.getShort(); // association
                short offset8 = buffer.getShort();
                short length8 = buffer.getShort();
                recorder.setIndexedAttribute("ntpctlresponse",new Boolean(response),index);
                recorder.setIndexedAttribute("ntpctloperation",new Integer(operation),index);
                recorder.setIndexedAttribute("ntpctloffset",new Integer(unsignedShort(offset8)),index);
                recorder.setIndexedAttribute("ntpctlbytes",new Integer(unsignedShort(length8)),index);
            }
            return;
        } else if(mode == 7) {
            // NTP private message
            protocolStack.add("ntp");
            recorder.setIndexedAttribute("ntp_offset",new Integer(offset - startOffset),index);
            recorder.setIndexedAttribute("ntpversion",new Integer(version),index);
            recorder.setIndexedAttribute("ntpmode",new Integer(mode),index);
            if(version == 2) {
                // For mode 7 the two LI bits are reused: the upper one as the response flag and
                // the lower one as the more flag.
                boolean response = (li & 0x02) != 0;
                boolean more = (li & 0x01) != 0;
                byte seq = buffer.get();
                byte impl = buffer.get(); // implementation
                byte req = buffer.get(); // request code
                int err_items = buffer.getShort() & 0x0fff;
                int bytes = buffer.getShort() & 0x0fff;
                recorder.setIndexedAttribute("ntppvtresponse",new Boolean(response),index);
                recorder.setIndexedAttribute("ntppvtimpl",new Integer(unsignedByte(impl)),index);
                recorder.setIndexedAttribute("ntppvtreq",new Integer(unsignedByte(req)),index);
                // Item count times item size, each taken from the low 12 bits; for example, 3
                // items of 72 bytes give 216.
                recorder.setIndexedAttribute("ntppvtbytes",new Integer(err_items * bytes),index);
            }
            return;
        }
        // NTP data message
	byte stratum = buffer.get(); // stratum
        buffer.get(); // poll
        // Skips one more byte before the two 4-byte fields.
        buffer.get();
        buffer.getInt(); // delay
        buffer.getInt(); // dispersion
        StringWriter sw = new StringWriter();
        byte[] refaddr = new byte[4];
        boolean ascii = false;
        boolean afterNull = false;
        // The reference ID is kept as text when its first byte is printable and every later byte
        // is either printable before any NUL or NUL. For example, "GPS" followed by 0 gives "GPS";
        // otherwise the 4 bytes are taken as an IPv4 address.
        for(int i = 0; i < 4; i++) {
            byte c = buffer.get();
            if(c > 0x20 && c <= 0x7e) {
                if(i == 0) {
                    // if first character is printable, assume string
                    ascii = true;
                    sw.append((char)c);
                } else if(!afterNull) {
                    sw.append((char)c);
                } else ascii = false;
            } else {
                if(c == 0) {
                    // stop looking for ASCII characters
                    afterNull = true;
                } else ascii = false;
            }
            refaddr[i] = c;
        }
        // Both forms are recorded under the same attribute, as a String or as an IpAddress.
        Object refaddrval = ascii ? sw.toString() : new IpAddress(refaddr);
        buffer.getLong(); // reference
        buffer.getLong(); // origin
        buffer.getLong(); // receive
        buffer.getLong(); // transmit
        protocolStack.add("ntp");
        recorder.setIndexedAttribute("ntp_offset",new Integer(offset - startOffset),index);
        recorder.setIndexedAttribute("ntpversion",new Integer(version),index);
        recorder.setIndexedAttribute("ntpmode",new Integer(mode),index);
        recorder.setIndexedAttribute("ntpstratum",new Integer(unsignedByte(stratum)),index);
        recorder.setIndexedAttribute("ntpreferenceid",refaddrval,index);
    }

    /**
     * Reads from the current position to payloadEnd, or to the buffer limit when that is nearer or
     * payloadEnd is unset. It keeps bytes 0x21 to 0x7e and turns each run of other bytes between
     * kept characters into one space. The buffer is left at that end.
     */
    private String readPrintable() {
        StringWriter sw = new StringWriter();
        boolean seenchar = false;
        boolean gap = false;
        int limit = buffer.limit();
        // Bounding by payloadEnd keeps link-layer trailer bytes after the IP packet out of the
        // text.
        if(payloadEnd != -1 && payloadEnd < limit) limit = payloadEnd;
        while(buffer.position() < limit) {
            byte p = buffer.get();
            // Space counts as a separator too, and bytes 0x80 and above are negative in Java so
            // they also fail this test.
            if(p <= 0x20 || p > 0x7e) {
                if(seenchar) {
                    seenchar = false;
                    gap = true;
                }
                continue;
            }
            // Leading and trailing separators never produce a space. For example, "GET", CR, LF,
            // "Host:" gives "GET Host:".
            if(gap) {
                sw.append(' ');
                gap = false;
            }
            sw.append((char)p);
            seenchar = true;
        }
        return sw.toString();
    }

    /**
     * Records all printable payload text as the chargen attribute and ends decoding.
     */
    private void decodeChargen(int index) {
        int offset = buffer.position();
        String b = readPrintable();
        protocolStack.add("chargen");
        recorder.setIndexedAttribute("chargen_offset",new Integer(offset - startOffset),index);
        recorder.setIndexedAttribute("chargen",b,index);
        if(collectStrings && b.length() > 0) recorder.setAttribute("strings",b);
        this.protocol = ProtocolType.UNKNOWN;
    }

    /**
     * Classifies an SSDP message by its start line and ends decoding. Other text adds no stack
     * entry but can still be recorded as "strings".
     */
    private void decodeSsdp(int index) {
        int offset = buffer.position();
        String b = readPrintable();
        // readPrintable has already collapsed whitespace, so a start line separated by any run of
        // whitespace still matches these prefixes.
        if(b.startsWith("NOTIFY * HTTP/1.1")) {
            this.protocolStack.add("ssdp");
            recorder.setIndexedAttribute("ssdp_offset",new Integer(offset - startOffset),index);
            recorder.setAttribute("ssdp_start_line","NOTIFY");
        } else if(b.startsWith("M-SEARCH * HTTP/1.1")) {
            this.protocolStack.add("ssdp");
            recorder.setIndexedAttribute("ssdp_offset",new Integer(offset - startOffset),index);
            recorder.setAttribute("ssdp_start_line","M-SEARCH");
        } else if(b.startsWith("HTTP/1.1 200 OK")) {
            this.protocolStack.add("ssdp");
            recorder.setIndexedAttribute("ssdp_offset",new Integer(offset - startOffset),index);
            recorder.setAttribute("ssdp_start_line","HTTP");
        }
        if(collectStrings && b.length() > 0) recorder.setAttribute("strings",b);
        this.protocol = ProtocolType.UNKNOWN;
    }

    /**
     * Both patterns expect a single space after the first token, which readPrintable guarantees by
     * collapsing whitespace. The request pattern captures the method and target, and the response
     * pattern the version and status.
     */
    static Pattern httpRequestPattern = Pattern.compile("^(GET|HEAD|POST|PUT|DELETE|OPTIONS)\\s(\\S+)");
    static Pattern httpResponsePattern = Pattern.compile("^HTTP/(\\S+)\\s(\\S+)");

    /**
     * Treats text sent to an HTTP port as a request and everything else as a response, records the
     * method and URL or the version and status, and ends decoding.
     */
    private void decodeHttp(int index) {
        int offset = buffer.position();
        String b = readPrintable();
        // Reads back the destination port decodeTcp recorded, so HTTP decoding relies on the sink
        // returning that value as an Integer.
        int dstport = (int)(Integer)recorder.getAttribute("tcpdestinationport");
        if(isHttpPort(dstport)) {
            Matcher reqm = httpRequestPattern.matcher(b);
            if(reqm.find()) {
                String method = reqm.group(1);
                String url = reqm.group(2);
                this.protocolStack.add("http");
                recorder.setIndexedAttribute("http_offset",new Integer(offset - startOffset),index);
                recorder.setAttribute("requests",DecodeUtil.requestIncrement);
                recorder.setIndexedAttribute("httpmethod",method,index);
                recorder.setIndexedAttribute("httpurl",url,index);
            }
        } else {
            Matcher respm = httpResponsePattern.matcher(b);
            if(respm.find()) {
                String protocol = respm.group(1);
                String status = respm.group(2);
                this.protocolStack.add("http");
                recorder.setIndexedAttribute("http_offset",new Integer(offset - startOffset),index);
                recorder.setAttribute("requests",DecodeUtil.requestIncrement);
                recorder.setIndexedAttribute("httpprotocol",protocol,index);
                // The status is parsed as a Long, and a non-numeric status is left unrecorded.
                try { recorder.setIndexedAttribute("httpstatus",new Long(status),index); } 
                catch (NumberFormatException e) {}
            }
        }
        if(collectStrings && b.length() > 0) recorder.setAttribute("strings",b);
        this.protocol = ProtocolType.UNKNOWN;
    }

    /**
     * Steps through a TLS handshake record holding a server hello, up to the cipher suite, and
     * ends decoding on every path without adding a stack entry.
     */
    private void decodeTls(int index) {
        byte type = buffer.get();
        // Record type 22 is a handshake; any other record type stops here.
        if(type != 22) {
            // not handshake - ignore and move on to next packet
            this.protocol = ProtocolType.UNKNOWN;
            return;
        }
        byte major = buffer.get();
        byte minor = buffer.get();
        // Only record versions 3.0, 3.1 and 3.2 are accepted.
        if(major != 3 || (minor != 0 && minor != 1 && minor != 2)) {
            // unsupported TLS version
            this.protocol = ProtocolType.UNKNOWN;
            return;
        }
        int len = unsignedShort(buffer.getShort());
        type = buffer.get();
        if(type != tlsServerHelloType) {
            // not server_hello
            this.protocol = ProtocolType.UNKNOWN;
            return;
        }
        // The handshake length is 24 bits: one byte shifted up 16 combined with the next two
        // bytes.
        int wtf = unsignedByte(buffer.get()) << 16;
        len = wtf | buffer.getShort();
        major = buffer.get();
        minor = buffer.get();
        int timestamp = buffer.getInt();
        // The 4-byte timestamp read above plus these 28 bytes skip the 32-byte random field,
        // leaving the buffer on the session ID length.
        buffer.position(buffer.position() + 28);
        int session = unsignedByte(buffer.get());
        buffer.position(buffer.position() + session);
        short cipher = buffer.getShort();
        this.protocol = ProtocolType.UNKNOWN;
    }

    // SIP Session Initiation Protocol request line
    static Pattern sipRequestPattern = Pattern.compile("^(INVITE|ACK|BYE|REGISTER|CANCEL|OPTIONS|PRACK|SUBSCRIBE|NOTIFY|PUBLISH|INFO|REFER|MESSAGE|UPDATE)\\ssip:(\\S+)");

    /**
     * Matches a SIP request line such as "INVITE sip:target", records the method and the text
     * after "sip:", and ends decoding.
     */
    private void decodeSip(int index) {
        int offset = buffer.position();
        String b = readPrintable();
        Matcher reqm = sipRequestPattern.matcher(b);
        if(reqm.find()) {
            String method = reqm.group(1);
            String user = reqm.group(2);
            this.protocolStack.add("sip");
            recorder.setIndexedAttribute("sip_offset",new Integer(offset - startOffset),index);
            recorder.setAttribute("requests",DecodeUtil.requestIncrement);
            recorder.setIndexedAttribute("sipmethod",method,index);
            recorder.setIndexedAttribute("siptarget",user,index);
        } 
        if(collectStrings && b.length() > 0) recorder.setAttribute("strings",b);
        this.protocol = ProtocolType.UNKNOWN;
    }

    /**
     * Called by decodeLayers after the walk, it records printable text from wherever decoding
     * stopped. When a text decoder has already read to the end, the text is empty and nothing is
     * recorded.
     */
    private void emitPayloadStrings() {
        String b = readPrintable();
        if(collectStrings && b.length() > 0) recorder.setAttribute("strings",b);
        this.protocol = ProtocolType.UNKNOWN;
    }

}
