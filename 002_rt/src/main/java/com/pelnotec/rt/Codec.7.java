/*
 * Decodes binary extended flow-sample and counter structures from a ByteBuffer into named fields
 * of a SampleRecord, and holds shared static settings and name tables. Each reader consumes its
 * structure's fields in the fixed order they occur, so the buffer position left by one call is
 * where the next structure begins, and a caller must enter each method with the buffer at that
 * structure's start. Variable-length strings are length-prefixed and capped at 512 bytes; a larger
 * length throws, abandoning the rest of the structure. Readers that throw leave the buffer
 * part-way through the structure.
 */
package com.pelnotec.rt;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Codec {

    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");
    /**
     * True when the property is "yes" in any letter case; the default of "yes" means the flag is
     * on when the property is unset.
     */
    static final boolean dsEntityToPort = "yes".equalsIgnoreCase(Main.getProperty("sflow.dsentitytoport", "yes"));

    /**
     * Static and shared by every caller, so it is a ConcurrentHashMap sized at 100 entries with a
     * 0.75 load factor and the concurrency level taken from Settings.
     */
    static final Map<MacAddress, Location> macLocations = new ConcurrentHashMap<>(100, 0.75F, Settings.CONCURRENCY_LEVEL);
    static final String EDGE = "EDGE";
    static final String UNKNOWN_VALUE = "unknown";
    static final String INGRESS = "ingress";
    static final int MAX_ENTRIES = 100000;

    /**
     * Off unless the property is set to "yes" in any letter case, because its default is "no".
     */
    private static final boolean prometheusEnabled = "yes".equalsIgnoreCase(Main.getProperty("prometheus.type", "no"));
    public static final String COUNTER_TYPE = "counter";
    private static final int noValue = -1;

    public static final String KEY_OS_NAME = "os_name";
    public static final String UUID_KEY = "uuid";
    public static final String OS_RELEASE = "os_release";
    public static final String VIR_MACHINE_TYPE = "vir_machine_type";

    private static final String[] DATA_TYPES = new String[] {
        "OTHER", "ASCII", "BINARY"
    };

   private static final String[] STATUS_NAMES = new String[]{
       "UNKNOWN","OK","ERROR","CLIENT_ERROR","SERVER_ERROR",
       "STORED","NOT_STORED","EXISTS","NOT_FOUND","DELETED"
       };

   private static final String[] HTTP_METHODS = new String[]{
       "OTHER","OPTIONS","GET","HEAD","POST","PUT","DELETE","TRACE","CONNECT"};

    private static final String[] duplexModes = new String[]{
        "unknown",
        "full-duplex",
        "half-duplex",
        "in",
        "out"
        };

    private static final	String[] archNames = new String[] {
	"unknown","other",
	"x86","x86_64","ia64",
	"sparc",
	"alpha",
	"powerpc",
	"m68k","mips","arm",
	"hppa","s390"
    };

    private static final String[] vmStates = new String[] {
	"nostate","running","blocked",
	"paused","shutdown","shutoff","crashed","pmsuspended"
    };


    /**
     * Reads two tagged addresses, source then destination, each preceded by a type word: 0 means
     * no address and nothing more is read, 1 an IPv4 address, 2 an IPv6 address. Any other type
     * throws, and for a bad destination type the source field has already been put into the
     * record.
     */
    private static void addExtendedRouterNat(ByteBuffer buffer, SampleRecord record) throws Exception {
        int natSrcType = buffer.getInt();
        switch(natSrcType) {
        case 0:
            break;
        case 1:
            record.put("natsrc", new Ipv4Address(buffer));
                break;
        case 2:
            record.put("natsrc6", new Ipv6Address(buffer));
                break;
        default:
                throw new Exception("extended_router, illegal address type=" + natSrcType);
        }
        int natDstType = buffer.getInt();
        switch(natDstType) {
        case 0:
            break;
        case 1:
            record.put("natdst", new Ipv4Address(buffer));
                break;
        case 2:
            record.put("natdst6", new Ipv6Address(buffer));
                break;
        default:
                throw new Exception("extended_router, illegal address type=" + natDstType);
        }
    }

    /**
     * Maps a numeric charset code to a Java charset name, for example 1014 gives "UTF-16LE"; any
     * code not listed, such as 0, falls back to "UTF-8".
     */
    private static String encodingName(int code) {
        String name;
        switch(code) {
        case 3: name = "US-ASCII"; break;
        case 4: name = "ISO-8859-1"; break;
        case 106: name = "UTF-8"; break;
        case 1013: name = "UTF-16BE"; break;
        case 1014: name = "UTF-16LE"; break;
        case 1015: name = "UTF-16"; break;
        default: name = "UTF-8"; break;
        }
        return name;
    }

    /**
     * Reads source then destination user names. In version 5 each name is preceded by a charset
     * code word; other versions carry no such word and the bytes are decoded as US-ASCII. A length
     * above 512 throws, while zero or negative lengths read no bytes and add no field.
     */
    private static void addUserNames(ByteBuffer buffer, SampleRecord record, int version) throws Exception {
        String srcCharset, dstCharset;
        if(version==5) srcCharset = encodingName(buffer.getInt());
        else srcCharset = "US-ASCII";
        int srcLength = buffer.getInt();
        if(srcLength > 512) throw new Exception("usersrc length=" + srcLength);
        if(srcLength > 0) {
            byte[] bytes = readBytes(buffer, srcLength);
            try {
                // The bytes are already consumed before decoding, so a charset failure is only
                // logged and the buffer position stays correct for the next field.
                record.put("usersrc", (Object) new String(bytes,srcCharset));
            } catch (UnsupportedEncodingException e) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad src_user {0}",e.toString());
            }
        }
        if(version==5) dstCharset = encodingName(buffer.getInt());
        else dstCharset = "US-ASCII";
        int dstLength = buffer.getInt();
        if(dstLength > 512) throw new Exception("userdst length=" + dstLength);
        if(dstLength > 0) {
            byte[] bytes = readBytes(buffer, dstLength);
            try {
                record.put("userdst", (Object) new String(bytes,dstCharset));
            } catch (UnsupportedEncodingException e) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad dst_user {0}",e.toString());
            }
        }
    }

    /**
     * Reads a direction word (1 source, 2 destination), then the URL, then in version 5 and later
     * the host. Any other direction throws before the URL length is read, and the direction is
     * only stored when the URL is non-empty.
     */
    private static void addUrl(ByteBuffer buffer, SampleRecord record, int version) throws Exception {
        String direction = null;
        int urlDirection = buffer.getInt();
        switch(urlDirection) {
        case 1:
            direction = "source";
            break;
        case 2:
            direction = "destination";
            break;
        default:
            throw new Exception("bad URL direction = " + urlDirection);
        }
	int oLength = buffer.getInt();
        if(oLength > 512) throw new Exception("url length=" + oLength);
	if(oLength > 0) {
            byte[] bytes = readBytes(buffer, oLength);
            try {
                record.put("url", (Object) new String(bytes,"US-ASCII"));
                record.put("urldirection", (Object) direction);
            } catch (UnsupportedEncodingException e) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad url {0}",e.toString());
            }
        }
        // Structures older than version 5 end after the URL, so returning here keeps the buffer
        // aligned with the next structure.
        if(version < 5) return;
        int hLength = buffer.getInt();
        if(hLength > 512) throw new Exception("urlhost length=" + hLength);
	if(hLength > 0) {
            byte[] bytes = readBytes(buffer, hLength);
            try {
                record.put("urlhost", (Object) new String(bytes,"US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad host {0}",e.toString());
            }
        }
    }

 	/**
 	 * Reads the next-hop address with the same type scheme as the NAT addresses, then two label
 	 * stacks, each a count followed by that many words. Labels are passed through toUnsignedInt
 	 * and joined in decimal with '-', so labels 16 and 3 give "16-3"; a zero or negative count
 	 * adds no field.
 	 */
 	private static void addExtendedMpls(ByteBuffer buffer, SampleRecord record) throws Exception {
            int nexthopType = buffer.getInt();
            switch(nexthopType) {
            case 0:
                break;
            case 1:
                record.put("mplsnexthoprouter", new Ipv4Address(buffer));
                break;
            case 2:
                record.put("mplsnexthoprouter6", new Ipv6Address(buffer));
                break;
            default:
                throw new Exception("extended_mpls, illegal address type=" + nexthopType);
            }
            int inStackCount = buffer.getInt();
            if(inStackCount > 0) {
                StringBuilder value = new StringBuilder();
                for(int i = 0; i < inStackCount; i++) {
                    String label = Long.toString(toUnsignedInt(buffer.getInt()));
                    if(i > 0) value.append('-');
                    value.append(label);
                }
                record.put("mplsstackin", (Object) value.toString());
            }
            int outStackCount = buffer.getInt();
            if(outStackCount > 0) {
                StringBuilder value = new StringBuilder();
                for(int i = 0; i < outStackCount; i++) {
                    String label = Long.toString(toUnsignedInt(buffer.getInt()));
                    if(i > 0) value.append('-');
                    value.append(label);
                }
                record.put("mplsstackout", (Object) value.toString());
            }
        }

    /**
     * The name comes first on the wire, so it must be read before the two words that follow it for
     * tunnel id and class of service.
     */
    private static void addMplsTunnelLsp(ByteBuffer buffer, SampleRecord record) throws Exception {
        int oLength = buffer.getInt();
        if(oLength > 512) throw new Exception("mplstunnellspname length=" + oLength);
	if(oLength > 0) {
            byte[] bytes = readBytes(buffer, oLength);
            try {
                record.put("mplstunnellspname", (Object) new String(bytes,"US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad tunnel_lsp_name {0}",e.toString());
            }
        }
        record.put("mplstunnelid", toUnsignedInt(buffer.getInt()));
        record.put("mplstunnelcos", toUnsignedInt(buffer.getInt()));
    }

    /**
     * Same layout as the tunnel reader: a length-prefixed name, then two words for the id and
     * class of service, read in that order.
     */
    private static void addMplsVcInstance(ByteBuffer buffer, SampleRecord record) throws Exception {
        int oLength = buffer.getInt();
        if(oLength > 512) throw new Exception("mplsvcinstancename length=" + oLength);
	if(oLength > 0) {
            byte[] bytes = readBytes(buffer, oLength);
            try {
                record.put("mplsvcinstancename", (Object) new String(bytes,"US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad vc_instance_name {0}",e.toString());
            }
        }
        record.put("mplsvcvllid", toUnsignedInt(buffer.getInt()));
        record.put("mplsvclabelcos", toUnsignedInt(buffer.getInt()));
    }

        /**
         * A length-prefixed description followed by one mask word; the description must be
         * consumed first so the mask is read from the right offset.
         */
        private static void addMplsFtn(ByteBuffer buffer, SampleRecord record) throws Exception
        {
            int dLength = buffer.getInt();
            if(dLength > 512) throw new Exception("mplsftndescr length=" + dLength);
            if(dLength > 0) {
                byte[] bytes = readBytes(buffer, dLength);
                try {
                    record.put("mplsftndescr", (Object) new String(bytes,"US-ASCII"));
                } catch (UnsupportedEncodingException e) {
                    if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad ftn_descr {0}",e.toString());
                }
            }
            record.put("mplsftnmask", toUnsignedInt(buffer.getInt()));
        }

        private static void addMplsFecPrefixLength(ByteBuffer buffer, SampleRecord record) throws Exception
        {
            record.put("mplsfecaddrprefixlen", toUnsignedInt(buffer.getInt()));
        }

    /**
     * A count followed by that many words, joined in decimal with '-' as for label stacks; for
     * example 100 and 200 give "100-200".
     */
    private static void addVlanTunnelStack(ByteBuffer buffer, SampleRecord record) throws Exception {
        int count = buffer.getInt();
        if(count > 0) {
            StringBuilder value = new StringBuilder();
            for(int i = 0; i < count; i++) {
                String vlan = Long.toString(toUnsignedInt(buffer.getInt()));
                if(i > 0) value.append('-');
                value.append(vlan);
            }
            record.put("vlantunnelstack", (Object) value.toString());
        }
    }

    /**
     * The first word packs an organisation identifier in its top 24 bits and a type in its low 8
     * bits. For 0x00123405 the identifier is 0x001234, stored as "1234", the type is 5, and the
     * whole suite is stored as "123405". The following length-prefixed payload is handed to a
     * PacketDecoder.
     */
    private static void addCipherSuite(ByteBuffer buffer, SampleRecord record) throws Exception {
	int iv = buffer.getInt();
	int oui = (iv >>> 8) & 0x00ffffff;
	int type = iv & 0xff;
	int oLength = buffer.getInt();
        int beyond = buffer.limit();
        int start = buffer.position();
        // Shrinking the limit to the payload end keeps the nested decoder from reading into the
        // structures that follow.
        buffer.limit(buffer.position() + oLength);
        new PacketDecoder(buffer, record, PacketDecoder.Protocol.IEEE8022LLC).decode();
        // The limit must be restored before moving the position, because the padded end can lie
        // past the temporary limit and setting a position beyond the limit is rejected by
        // ByteBuffer.
        buffer.limit(beyond);
        // Jumps to the padded end of the payload whatever the decoder consumed, so a partial or
        // over-eager decode cannot misalign the next field.
        buffer.position(start + oLength + paddingBytes(oLength));

        record.put("ciphersuite", (Object) Long.toString(Codec.toUnsignedInt(iv), 16));
        record.put("ciphersuiteoui", (Object) Integer.toString(oui, 16));
        record.put("ciphersuitetype", type);
    }

    /**
     * Known codes 1 to 4 get a letter with the code in brackets, so 3 gives "g(3)"; any other
     * code, such as 7, is returned as plain digits "7".
     */
    static String wifiVersionName(int version) {
        String versionName = null;
        switch(version) {
        case 1:
                versionName = "a"; break;
        case 2:
                versionName = "b"; break;
        case 3:
                versionName = "g"; break;
        case 4:
                versionName = "n"; break;
        }
        if(versionName != null) {
            return versionName + "(" + version + ")";
        } else {
            return Integer.toString(version);
        }
    }

    /**
     * An SSID longer than 32 but at most 512 bytes is only logged and still read and stored; above
     * 512 it throws. The fixed fields must be read in wire order, including an 8-byte speed,
     * before being stored.
     */
    private static void addWifiCountersV1(ByteBuffer buffer, SampleRecord record) throws Exception {
        int ssidLen = buffer.getInt();
        if(ssidLen > 32) {
            if(ssidLen > 512) throw new Exception("ssidLen = " + ssidLen);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE,"bad ssid length {0} > 32", ssidLen);
        }
        if(ssidLen > 0) {
            byte[] bytes = readBytes(buffer, ssidLen);
            try {
                record.put("ssid", (Object) new String(bytes,"US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad ssid {0}",e.toString());
            }
        }
        MacAddress bssid = readMacAddress(buffer);
        int version = buffer.getInt();
        int channel = buffer.getInt();
        long speed = buffer.getLong();
        int rsni = buffer.getInt();
        int rcpi = buffer.getInt();
        int duration = buffer.getInt();
        record.put("bssid", bssid);
        record.put("wifiversion", (Object) wifiVersionName(version));
        record.put("wifichannel", channel);
        record.put("rsni", rsni);
        record.put("rcpi", rcpi);
        record.put("speed", speed);
        record.put("duration", duration);
        // Occupancy scales duration by 10000, so a duration of 2500 gives 0.25.
        record.put("occupancy",duration / 10000.0);
    }

    /**
     * Same SSID and BSSID prefix as the first layout, followed by a different set of fixed fields:
     * transmissions, both durations, channel, an 8-byte speed and power.
     */
    private static void addWifiCountersV2(ByteBuffer buffer, SampleRecord record) throws Exception {
        int ssidLen = buffer.getInt();
        if(ssidLen > 32) {
            if(ssidLen > 512) throw new Exception("ssidLen = " + ssidLen);
            if(LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE,"bad ssid length {0} > 32", ssidLen);
        }
        if(ssidLen > 0) {
            byte[] bytes = readBytes(buffer, ssidLen);
            try {
                record.put("ssid", (Object) new String(bytes,"US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad ssid {0}",e.toString());
            }
        }
        MacAddress bssid = readMacAddress(buffer);
        int version = buffer.getInt();
        int transmissions = buffer.getInt();
        int duration = buffer.getInt();
        int retran_duration = buffer.getInt();
        int channel = buffer.getInt();
        long speed = buffer.getLong();
        int power = buffer.getInt();
        record.put("bssid", bssid);
        record.put("wifiversion", (Object) wifiVersionName(version));
        record.put("transmissions", transmissions);
        record.put("duration", duration);
        record.put("retransduration", retran_duration);
        record.put("wifichannel", channel);
        record.put("speed", speed);
        record.put("power", power);
        // Occupancy counts both ordinary and retransmission time, so 3000 and 1000 give (3000 +
        // 1000) / 10000.0 = 0.4.
        record.put("occupancy",(duration+retran_duration) / 10000.0);
    }

    /**
     * Walks an outer count of groups, each holding an inner count of key and length pairs, and
     * advances past every value by its length without storing anything, leaving the buffer after
     * the whole block.
     */
    private static void skipExtendedEntries(ByteBuffer buffer, SampleRecord record) {
        int mask = buffer.getInt();
        for(int i = 0; i < mask; i++) {
            int entmask = buffer.getInt();
            for(int j = 0; j < entmask; j++) {
                int ekey = buffer.getInt(); // key
                int elen = buffer.getInt(); // opaque length
                switch(ekey) {
                default:
                    buffer.position(buffer.position() + elen);
                }
            }
        }
    }

    private static void addNatPorts(ByteBuffer buffer, SampleRecord record) {
        record.put("natsrcport", toUnsignedInt(buffer.getInt()));
        record.put("natdstport", toUnsignedInt(buffer.getInt()));
    }

    /**
     * The leading word is read only so the position moves past it; its value is not stored.
     */
    private static void addOutputMacs(ByteBuffer buffer, SampleRecord record) {
        int mask = buffer.getInt();
        MacAddress source = readMacAddress(buffer);
        record.put("outputmacsource", source);
        MacAddress destination = readMacAddress(buffer);
        record.put("outputmacdestination", destination);
        record.put("outputethernetprotocol", toUnsignedInt(buffer.getInt()));
    }

    private static void addInputMacs(ByteBuffer buffer, SampleRecord record) {
        int mask = buffer.getInt();
        MacAddress source = readMacAddress(buffer);
        record.put("inputmacsource", source);
        MacAddress destination = readMacAddress(buffer);
        record.put("inputmacdestination", destination);
        record.put("inputethernetprotocol", toUnsignedInt(buffer.getInt()));
    }

    /**
     * Reads the fixed field sequence even for fields it may not store, so the position always ends
     * after the whole structure.
     */
    private static void addInputIpv4(ByteBuffer buffer, SampleRecord record) {
        int mask = buffer.getInt();
        int protocol = buffer.getInt();
        Ipv4Address source = new Ipv4Address(buffer);
        Ipv4Address destination = new Ipv4Address(buffer);
        int sport = buffer.getInt();
        int dport = buffer.getInt();
        int tcpflags = buffer.getInt();
        int tos = buffer.getInt();
        // The low byte of the type-of-service word splits into a 6-bit DSCP and a 2-bit ECN; for
        // 184 (0xB8) DSCP is 46 and ECN is 0.
        int dscp = (tos >>> 2) & 0x0000003f;
        int ecn = tos & 0x00000003;
        record.put("inputiptos", (Object) toBinaryBits(tos,8));
        record.put("inputipecn", (Object) toBinaryBits(ecn,2));
        record.put("inputipdscp", dscp);
        record.put("inputipdscpname", (Object) dscpName(dscp));
        record.put("inputipsource", source);
        record.put("inputipdestination", destination);
        // Ports are stored under TCP keys for protocol 6 and UDP keys for protocol 17; for any
        // other protocol the ports were read but are dropped. Only the low 9 bits of the TCP flags
        // are kept.
        switch(protocol) {
        case 6:
            record.put("inputtcpsourceport", sport);
            record.put("inputtcpdestinationport", dport);
            record.put("inputtcpflags", (Object) toBinaryBits(tcpflags & 0x01ff,9));
            break;
        case 17:
            record.put("inputudpsourceport", sport);
            record.put("inputudpdestinationport", dport);
            break;
        default:
            break;
        }
    }

    /**
     * Mirrors the input reader with output keys, splitting type of service and choosing TCP or UDP
     * keys the same way.
     */
    private static void addOutputIpv4(ByteBuffer buffer, SampleRecord record) {
        int mask = buffer.getInt();
        int protocol = buffer.getInt();
        Ipv4Address source = new Ipv4Address(buffer);
        Ipv4Address destination = new Ipv4Address(buffer);
        int sport = buffer.getInt();
        int dport = buffer.getInt();
        int tcpflags = buffer.getInt();
        int tos = buffer.getInt();
        int dscp = (tos >>> 2) & 0x0000003f;
        int ecn = tos & 0x00000003;
        record.put("outputiptos", (Object) toBinaryBits(tos,8));
        record.put("outputipecn", (Object) toBinaryBits(ecn,2));
        record.put("outputipdscp", dscp);
        record.put("outputipdscpname", (Object) dscpName(dscp));
        record.put("outputipsource", source);
        record.put("outputipdestination", destination);
        switch(protocol) {
        case 6:
            record.put("outputtcpsourceport", sport);
            record.put("outputtcpdestinationport", dport);
            record.put("outputtcpflags", (Object) toBinaryBits(tcpflags & 0x01ff,9));
            break;
        case 17:
            record.put("outputudpsourceport", sport);
            record.put("outputudpdestinationport", dport);
            break;
        default:
            break;
        }
    }

    /**
     * The type-of-service word is read to keep the position aligned but is not split or stored
     * here, unlike the IPv4 reader.
     */
    private static void addInputIpv6(ByteBuffer buffer, SampleRecord record) {
        int mask = buffer.getInt();
        int protocol = buffer.getInt();
        Ipv6Address source = new Ipv6Address(buffer);
        Ipv6Address destination = new Ipv6Address(buffer);
        int sport = buffer.getInt();
        int dport = buffer.getInt();
        int tcpflags = buffer.getInt();
        int tos = buffer.getInt();
        record.put("inputip6source", source);
        record.put("inputip6destination", destination);
        switch(protocol) {
        case 6:
            record.put("inputtcpsourceport", sport);
            record.put("inputtcpdestinationport", dport);
            record.put("inputtcpflags", (Object) toBinaryBits(tcpflags & 0x01ff, 9));
            break;
        case 17:
            record.put("inputudpsourceport", sport);
            record.put("inputudpdestinationport", dport);
            break;
        default:
            break;
        }
    }

    /**
     * Mirrors the IPv6 input reader with output keys; type of service is likewise read and not
     * stored.
     */
    private static void addOutputIpv6(ByteBuffer buffer, SampleRecord record) {
        int mask = buffer.getInt();
        int protocol = buffer.getInt();
        Ipv6Address source = new Ipv6Address(buffer);
        Ipv6Address destination = new Ipv6Address(buffer);
        int sport = buffer.getInt();
        int dport = buffer.getInt();
        int tcpflags = buffer.getInt();
        int tos = buffer.getInt();
        record.put("outputip6source", source);
        record.put("outputip6destination", destination);
        switch(protocol) {
        case 6:
            record.put("outputtcpsourceport", sport);
            record.put("outputtcpdestinationport", dport);
            record.put("outputtcpflags", (Object) toBinaryBits(tcpflags & 0x01ff, 9));
            break;
        case 17:
            record.put("outputudpsourceport", sport);
            record.put("outputudpdestinationport", dport);
            break;
        default:
            break;
        }
    }

    /**
     * Stored as the raw signed word, without the toUnsignedInt conversion the neighbouring readers
     * apply.
     */
    private static void addOutputHeaderOffset(ByteBuffer buffer, SampleRecord record)
    {
        record.put("outputheaderoffset", buffer.getInt());
    }

    private static void addInputHeaderOffset(ByteBuffer buffer, SampleRecord record)
    {
        record.put("inputheaderoffset", buffer.getInt());
    }

    private static void addOutputVni(ByteBuffer buffer, SampleRecord record) {
        record.put("outputvni", toUnsignedInt(buffer.getInt()));
    }

    private static void addInputVni(ByteBuffer buffer, SampleRecord record) {
        record.put("inputvni", toUnsignedInt(buffer.getInt()));
    }

    private static void addQueueIndex(ByteBuffer buffer, SampleRecord record) {
        record.put("queueindex", toUnsignedInt(buffer.getInt()));
    }

     /**
      * Reads an ACL number, a length-prefixed name and a direction word, which must be consumed in
      * that order. Direction 1 maps to ingress and 2 to egress; 0 and any other value map to the
      * unknown label.
      */
     private static void addAclInfo(ByteBuffer buffer, SampleRecord record) throws Exception {
        record.put("aclnumber", toUnsignedInt(buffer.getInt())); // aclnumber
        int nameLen = buffer.getInt();
        if(nameLen > 512) throw new Exception("aclname length=" + nameLen);
        if(nameLen > 0) {
            byte[] bytes = readBytes(buffer,nameLen);
            try {
                record.put("aclname", (Object) new String(bytes,"US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad aclname {0}",e.toString());
            }
        }
        int direction = buffer.getInt();
        String dirName;
        switch(direction) {
        case 0:
            dirName = UNKNOWN_VALUE;
            break;
        case 1:
            dirName = INGRESS;
            break;
        case 2:
            dirName = "egress";
            break;
        default:
            dirName = UNKNOWN_VALUE;
        }
        record.put("acldirection", (Object) dirName);
    }

     /**
      * When the decoded name contains '+', the whole string is kept as function_full and the part
      * before the first '+' as function, so "foo+10" yields "foo"; without '+' only function is
      * stored.
      */
     private static void addFunctionName(ByteBuffer buffer, SampleRecord record) throws Exception {
        int dLength = buffer.getInt();
        if(dLength > 512) throw new Exception("function length=" + dLength);
        if(dLength > 0) {
            byte[] bytes = readBytes(buffer, dLength);
            try {
                String descr = new String(bytes,"US-ASCII");
                int plus = descr.indexOf('+');
                if(plus != -1) {
                    record.put("function_full", (Object) descr);
                    descr = descr.substring(0,plus);
                }
                record.put("function", (Object) descr);
            } catch (UnsupportedEncodingException e) {
                if(LOG.isLoggable(Level.FINER)) LOG.log(Level.FINER, "bad function {0}",e.toString());
            }
        }
    }

    /**
     * A single word passed through toUnsignedInt.
     */
    private static void addTransitDelay(ByteBuffer buffer, SampleRecord record) {
        record.put("transitdelay", toUnsignedInt(buffer.getInt()));
    }

    /**
     * A single word passed through toUnsignedInt, like the transit delay.
     */
    private static void addQueueDepth(ByteBuffer buffer, SampleRecord record) {
        record.put("queuedepth", toUnsignedInt(buffer.getInt()));
    }
}
