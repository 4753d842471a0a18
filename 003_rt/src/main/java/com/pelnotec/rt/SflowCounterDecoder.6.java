package com.pelnotec.rt;

import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;
import com.pelnotec.rt.Records.MacAddress;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public final class SflowCounterDecoder {
    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");
    public static final double CEIL_FACTOR
            = Math.ceil(133.33333333333334) / 100.0;

    /**
     * LongAdder lets many threads increment these counters with little contention.
     */
    private static final java.util.concurrent.atomic.LongAdder datagramCounter = new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder bytes = new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder decodeCount = new java.util.concurrent.atomic.LongAdder();

    public static final long STALE_AGE_MS
            = 1000L * Main.getIntProperty("stale.age", 600, LOG);
    static final int MAX_OUT_OF_ORDER = Main.getIntProperty("seqno.maxoutoforder", 2, LOG);
    static final Integer ONE = Integer.valueOf(1);
    public static final char NAME_SEPARATOR = '.';
    public static final String VERSION = "2.1";
    public static final String UUID_KEY = "uuid";
    public static final String VIRTUAL_HOST_NAME = "vir_host_name";
    public static final String VIR_MACHINE_TYPE_KEY = "vir_machine_type";
    public static final int BATCH_SIZE = 100;

    public static final String GAUGE_TYPE = "gauge";

    public static final String METRIC_PREFIX = "sflow_";


    private static final String[] STATUS_NAMES = new String[]{
        "SUCCESS",
        "OTHER",
        "TIMEOUT",
        "INTERNAL_ERROR",
        "BAD_REQUEST",
        "FORBIDDEN",
        "TOO_LARGE",
        "NOT_IMPLEMENTED",
        "NOT_FOUND",
        "UNAVAILABLE",
        "UNAUTHORIZED"};

    private static final String[] HTTP_METHODS = new String[]{
        "OTHER",
        "OPTIONS",
        "GET",
        "HEAD",
        "POST",
        "PUT",
        "DELETE",
        "TRACE",
        "CONNECT"};

    private static final String[] ARCH_NAMES = new String[]{
        "unknown",
        "other",
        "x86",
        "x86_64",
        "ia64",
        "sparc",
        "alpha",
        "powerpc",
        "m68k",
        "mips",
        "arm",
        "hppa",
        "s390"};

    /**
     * A match needs a dot-free name, one dot, then exactly 12 lowercase hex digits, for example
     * "host.0123456789ab". Uppercase hex and extra dots do not match.
     */
    private static final Pattern AGENT_ID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid>[0-9a-f]{12})$");

    private static void decodeVlan(ByteBuffer datain, FlowKeyStore fs) {
        int vlan_src = datain.getInt();
        int cos_src = datain.getInt();
        int vlan_dst = datain.getInt();
        int cos_dst = datain.getInt();

        // Values outside 0..4095 for a VLAN or 0..7 for a priority are read but not stored. All
        // four ints are always consumed.
        if (vlan_src >= 0 && vlan_src <= 4095) {
            fs.put("vlansource", vlan_src);
        }
        if (cos_src >= 0 && cos_src <= 7) {
            fs.put("prioritysource", cos_src);
        }
        if (vlan_dst >= 0 && vlan_dst <= 4095) {
            fs.put("vlandestination", vlan_dst);
        }
        if (cos_dst >= 0 && cos_dst <= 7) {
            fs.put("prioritydestination", cos_dst);
        }
    }

    private static void decodeExtendedRouter(ByteBuffer datain, FlowKeyStore fs) throws Exception {
        int addr_type = datain.getInt();
        switch (addr_type) {
            case 0: // UNKNOWN
                break;
            case 1: // IP V4
                fs.put("ipnexthoprouter", new IpV4Address(datain));
                break;
            case 2: // IP V6
                fs.put("ip6nexthoprouter", new Ipv6Address(datain));
                break;
            default:
                throw new Exception("extended_router, illegal address type=" + addr_type);
        }

        // The two mask-bit fields follow the address and are read even when the address type is 0.
        fs.put("ipsourcemaskbits", datain.getInt());
        fs.put("ipdestinationmaskbits", datain.getInt());
    }

    private static void decodeExtendedGateway(ByteBuffer datain, FlowKeyStore fs, int version) throws Exception {
        // Only version 5 carries a next hop before the AS fields. For any other version the record
        // starts directly at the AS numbers.
        if (version == 5) {
            // next hop
            int addr_type = datain.getInt();
            switch (addr_type) {
                case 0: // UNKNOWN
                    break;
                case 1: // IP V4
                    fs.put("bgpnexthop", new IpV4Address(datain));
                    break;
                case 2: // IP V6
                    fs.put("bgpnexthop6", new Ipv6Address(datain));
                    break;
                default:
                    throw new Exception("extended_gateway, illegal address type=" + addr_type);
            }
        }

        // as
        fs.put("bgpas", unsignedInt(datain.getInt()));

        // source as
        fs.put("bgpsourceas", unsignedInt(datain.getInt()));

        // source peer as
        fs.put("bgpsourcepeeras", unsignedInt(datain.getInt()));

        if (version == 2) {
            // as path
            int pathSegCount = datain.getInt();
            // In the version 2 path each entry is a single AS with no segment type. The first AS
            // is the peer and the last is the destination. For example, 100,200,300 gives peer
            // 100, destination 300 and path "100-200-300".
            if (pathSegCount > 0) {
                StringBuilder pathSeq = new StringBuilder();
                String destinationPeerAs = null;
                String destinationAs = null;
                for (int i = 0; i < pathSegCount; i++) {
                    destinationAs = Long.toString(unsignedInt(datain.getInt()));
                    if (i == 0) {
                        destinationPeerAs = destinationAs;
                    } else {
                        pathSeq.append('-');
                    }
                    pathSeq.append(destinationAs);
                }
                if (destinationPeerAs != null) {
                    fs.put("bgpdestinationpeeras", destinationPeerAs);
                }
                if (destinationAs != null) {
                    fs.put("bgpdestinationas", destinationAs);
                }
                fs.put("bgpdestinationaspath", pathSeq.toString());
            }
        } else {
            // as path
            int asPathLen = datain.getInt();
            // In the version 5 path each entry is a segment with a type and a length followed by
            // that many ASes. Type 1 segments are written in parentheses. For example, a type 1
            // segment {1,2} then a type 2 segment {3,4} give "(1-2)-3-4".
            if (asPathLen > 0) {
                StringBuilder asPath = new StringBuilder();
                int segmentType = 0;
                int segmentLength = 0;
                String destinationPeerAs = null;
                String destinationAs = null;
                String as = null;
                for (int i = 0; i < asPathLen; i++) {
                    // segment
                    segmentType = datain.getInt();
                    segmentLength = datain.getInt();
                    if (i > 0) {
                        asPath.append('-');
                    }
                    if (segmentType == 1) {
                        asPath.append('(');
                    }
                    for (int j = 0; j < segmentLength; j++) {
                        as = Long.toString(unsignedInt(datain.getInt()));
                        if (j > 0) {
                            asPath.append('-');
                        }
                        asPath.append(as);
                        // The peer AS is taken only from the first AS of the first segment, and
                        // only if that segment is type 2. In the example above, no peer AS is
                        // stored.
                        if (segmentType == 2 && i == 0 && j == 0) {
                            destinationPeerAs = as;
                        }
                    }
                    if (segmentType == 1) {
                        asPath.append(')');
                    }
                }
                // segmentType, segmentLength and as still hold the last segment's values here. The
                // destination AS is set only when that last segment is type 2 and non-empty,
                // giving 4 in the example.
                if (segmentType == 2 && segmentLength > 0) {
                    destinationAs = as;
                }
                if (destinationPeerAs != null) {
                    fs.put("bgpdestinationpeeras", destinationPeerAs);
                }
                if (destinationAs != null) {
                    fs.put("bgpdestinationas", destinationAs);
                }
                fs.put("bgpdestinationaspath", asPath.toString());
            }

            // community
            int commCount = datain.getInt();
            if (commCount > 0) {
                StringBuilder comms = new StringBuilder();
                // Each community is two unsigned 16-bit halves joined by ':'. For example, 65000
                // and 100 give "65000:100". Communities are joined with '-'.
                for (int i = 0; i < commCount; i++) {
                    if (i > 0) {
                        comms.append('-');
                    }
                    comms.append(Integer.toString(unsignedShort(datain.getShort())));
                    comms.append(':');
                    comms.append(Integer.toString(unsignedShort(datain.getShort())));
                }
                fs.put("bgpcommunities", comms.toString());
            }

            // local pref
            fs.put("bgplocalpref", unsignedInt(datain.getInt()));
        }
    }

    private static void decodeExtendedNat(ByteBuffer datain, FlowKeyStore fs) throws Exception {
        int addr_type = datain.getInt();
        switch (addr_type) {
            case 0: // UNKNOWN
                break;
            case 1: // IP V4
                fs.put("natsrc", new IpV4Address(datain));
                break;
            case 2: // IP V6
                fs.put("natsrc6", new Ipv6Address(datain));
                break;
            default:
                throw new Exception("extended_router, illegal address type=" + addr_type);
        }

        // The destination address has its own type code, independent of the source's.
        addr_type = datain.getInt();
        switch (addr_type) {
            case 0: // UNKNOWN
                break;
            case 1: // IP V4
                fs.put("natdst", new IpV4Address(datain));
                break;
            case 2: // IP V6
                fs.put("natdst6", new Ipv6Address(datain));
                break;
            default:
                throw new Exception("extended_router, illegal address type=" + addr_type);
        }

    }

    private static String charset_name(int format) {

        String name;
        // Maps a charset code to a Java charset name; unknown codes default to UTF-8

        switch (format) {
            case 3:
                name = "US-ASCII";
                break;
            case 4:
                name = "ISO-8859-1";
                break;
            case 106:
                name = "UTF-8";
                break;
            case 1013:
                name = "UTF-16BE";
                break;
            case 1014:
                name = "UTF-16LE";
                break;
            case 1015:
                name = "UTF-16";
                break;
            default:
                name = "UTF-8";
                break;
        }

        return name;
    }

    private static void decodeUsers(ByteBuffer datain, FlowKeyStore fs, int version) throws Exception {
        // Only version 5 sends a charset code before each name. Older versions are read as
        // US-ASCII.
        String charSet = version == 5 ? charset_name(datain.getInt()) : "US-ASCII";
        int len = datain.getInt();

        // Names over 512 bytes abort the whole record. A name that decodes badly is only logged,
        // and its bytes have already been consumed.
        if (len > 512) {
            throw new Exception("usersrc length=" + len);
        }

        if (len > 0) {
            byte[] srcUserBytes = readPaddedBytes(datain, len);
            try {
                fs.put("usersrc", new String(srcUserBytes, charSet));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad src_user {0}", e.toString());
                }
            }
        }

        charSet = version == 5 ? charset_name(datain.getInt()) : "US-ASCII";
        len = datain.getInt();

        if (len > 512) {
            throw new Exception("userdst length=" + len);
        }

        if (len > 0) {
            byte[] dstUserBytes = readPaddedBytes(datain, len);
            try {
                fs.put("userdst", new String(dstUserBytes, charSet));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad dst_user {0}", e.toString());
                }
            }
        }
    }

    private static void decodeUrl(ByteBuffer datain, FlowKeyStore fs, int version) throws Exception {
        // Any direction other than 1 or 2 throws before the length is read.
        int dir = datain.getInt();
        String sDir = null;
        switch (dir) {
            case 1:
                sDir = "source";
                break;
            case 2:
                sDir = "destination";
                break;
            default:
                throw new Exception("bad URL direction = " + dir);
        }

        int len = datain.getInt();
        if (len > 512) {
            throw new Exception("url length=" + len);
        }

        // The direction is stored only together with a non-empty URL.
        if (len > 0) {
            byte[] urlBytes = readPaddedBytes(datain, len);
            try {
                fs.put("url", new String(urlBytes, "US-ASCII"));
                fs.put("urldirection", sDir);
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad url {0}", e.toString());
                }
            }
        }
        // Records older than version 5 end after the URL and carry no host field.
        if (version < 5) {
            return;
        }

        len = datain.getInt();

        if (len > 512) {
            throw new Exception("urlhost length=" + len);
        }

        if (len > 0) {
            byte[] urlHostBytes = readPaddedBytes(datain, len);
            try {
                fs.put("urlhost", new String(urlHostBytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad host {0}", e.toString());
                }
            }
        }
    }

    private static void decodeExtendedMpls(ByteBuffer datain, FlowKeyStore fs) throws Exception {
        // next hop
        int addr_type = datain.getInt();
        switch (addr_type) {
            case 0: // UNKNOWN
                break;
            case 1:
                // IP V4
                fs.put("mplsnexthoprouter", new IpV4Address(datain));
                break;
            case 2: // IP V6
                fs.put("mplsnexthoprouter6", new Ipv6Address(datain));
                break;
            default:
                throw new Exception("extended_mpls, illegal address type=" + addr_type);
        }

        // stack in 
        int stackIn = datain.getInt();
        // A stack depth of 0 or less stores no key. Labels are joined with '-', for example
        // "16-17".
        if (stackIn > 0) {
            StringBuilder mplsStack = new StringBuilder();

            String label;
            for (int i = 0; i < stackIn; i++) {
                label = Long.toString(unsignedInt(datain.getInt()));

                if (i > 0) {
                    mplsStack.append('-');
                }
                mplsStack.append(label);
            }
            fs.put("mplsstackin", mplsStack.toString());
        }

        // stack out 
        int stackOut = datain.getInt();
        if (stackOut > 0) {
            StringBuilder mplsStack = new StringBuilder();

            String label;
            for (int i = 0; i < stackOut; i++) {
                label = Long.toString(unsignedInt(datain.getInt()));

                if (i > 0) {
                    mplsStack.append('-');
                }
                mplsStack.append(label);
            }
            fs.put("mplsstackout", mplsStack.toString());
        }
    }

    private static void decodeMplsTunnel(ByteBuffer datain, FlowKeyStore fs) throws Exception {
        // Names over 512 bytes throw before any bytes are read. A length of 0 stores no name, but
        // the fields after it are still read.
        int len = datain.getInt();
        if (len > 512) {
            throw new Exception("mplstunnellspname length=" + len);
        }

        if (len > 0) {
            byte[] bytes = readPaddedBytes(datain, len);
            try {
                fs.put("mplstunnellspname", new String(bytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad tunnel_lsp_name {0}", e.toString());
                }
            }
        }
        fs.put("mplstunnelid", unsignedInt(datain.getInt()));
        fs.put("mplstunnelcos", unsignedInt(datain.getInt()));
    }

    private static void decodeMplsVc(ByteBuffer datain, FlowKeyStore fs) throws Exception {
        int len = datain.getInt();
        if (len > 512) {
            throw new Exception("mplsvcinstancename length=" + len);
        }

        if (len > 0) {
            byte[] bytes = readPaddedBytes(datain, len);
            try {
                fs.put("mplsvcinstancename", new String(bytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad vc_instance_name {0}", e.toString());
                }
            }
        }
        fs.put("mplsvcvllid", unsignedInt(datain.getInt()));
        fs.put("mplsvclabelcos", unsignedInt(datain.getInt()));
    }

    private static void decodeMplsFtn(ByteBuffer datain, FlowKeyStore fs) throws Exception {
        int len = datain.getInt();
        if (len > 512) {
            throw new Exception("mplsftndescr length=" + len);
        }

        if (len > 0) {
            byte[] bytes = readPaddedBytes(datain, len);
            try {
                fs.put("mplsftndescr", new String(bytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad ftn_descr {0}", e.toString());
                }
            }
        }
        fs.put("mplsftnmask", unsignedInt(datain.getInt()));
    }

    private static void decodeMplsFec(ByteBuffer datain, FlowKeyStore fs) throws Exception {
        fs.put("mplsfecaddrprefixlen", unsignedInt(datain.getInt()));
    }

    private static void decodeVlanTunnel(ByteBuffer datain, FlowKeyStore fs) throws Exception {
        // vlan stack 
        int stackDepth = datain.getInt();
        if (stackDepth > 0) {
            StringBuilder vlanStack = new StringBuilder();

            String vlan;
            for (int i = 0; i < stackDepth; i++) {
                vlan = Long.toString(unsignedInt(datain.getInt()));

                if (i > 0) {
                    vlanStack.append('-');
                }
                vlanStack.append(vlan);
            }
            fs.put("vlantunnelstack", vlanStack.toString());
        }
    }

    private static void decodeCipherSuite(ByteBuffer buf, FlowKeyStore fs) throws Exception {
        // suite is a 24 bit OUI followed by an 8 bit type
        int suite = buf.getInt();
        int oui = suite >>> 8 & 0xFFFFFF;
        int suiteType = suite & 0xFF;

        int recordLength = buf.getInt();
        // This check keeps the narrowed limit inside the buffer. Without it, buf.limit() would
        // throw IllegalArgumentException for a length past the buffer's capacity, or the decoder
        // would run past the record.
        if (recordLength < 0 || recordLength > buf.remaining()) {
            throw new Exception("ciphersuite record length=" + recordLength);
        }
        int origLimit = buf.limit();
        int origPos = buf.position();

        // The limit is narrowed to the record so PacketDecoder cannot read past it into the next
        // record. The original limit and position are saved first so they can be restored whatever
        // the decoder consumed.
        buf.limit(buf.position() + recordLength);
        PacketDecoder dec = new PacketDecoder(buf, fs, PacketDecoder.HeaderType.IEEE8022LLC);
        dec.decodeHeaders();

        buf.limit(origLimit);
        // The position is set from the saved start rather than from where the decoder stopped, so
        // a decoder that reads too little or too much cannot misalign the rest of the buffer. The
        // padding after the record is skipped as well.
        buf.position(origPos + recordLength + paddingLength(recordLength));

        fs.put("ciphersuite", Long.toString(unsignedInt(suite), 16));
        fs.put("ciphersuiteoui", Integer.toString(oui, 16));
        fs.put("ciphersuitetype", suiteType);
    }

    /**
     * For example, 4 gives "n(4)" and 7 gives "7". The result is never null.
     */
    static String wifiVersionName(int versionNum) {
        String name;
        switch (versionNum) {
            case 1:
                // IEEE 802.11a
                name = "a";
                break;
            case 2:
                // IEEE 802.11b
                name = "b";
                break;
            case 3:
                // IEEE 802.11g
                name = "g";
                break;
            case 4:
                // IEEE 802.11n
                name = "n";
                break;
            default:
                name = null;
                break;
        }
        if (name != null) {
            name += "(" + versionNum + ")";
        } else {
            name = Integer.toString(versionNum);
        }
        return name;
    }

    private static void decodeWifiStats(ByteBuffer buf, FlowKeyStore fs) throws Exception {
        // SSID
        int ssiLen = buf.getInt();
        // SSIDs of 33 to 512 bytes are logged but still read and stored. Only lengths over 512
        // throw.
        if (ssiLen > 32) {
            if (ssiLen > 512) {
                throw new Exception("ssidLen = " + ssiLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad ssid length {0} > 32", ssiLen);
            }
        }

        if (ssiLen > 0) {
            byte[] strBytes = readPaddedBytes(buf, ssiLen);
            try {
                fs.put("ssid", new String(strBytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad ssid {0}", e.toString());
                }
            }
        }

        // These reads must follow the wire order exactly. The values are stored only after all of
        // them are read.
        MacAddress bssid = readMacAddress(buf);
        int versionNum = buf.getInt();
        String version = wifiVersionName(versionNum);
        int channel = buf.getInt();
        long speed = buf.getLong();
        int rsni = buf.getInt();
        int rcpi = buf.getInt();
        int duration = buf.getInt();

        fs.put("bssid", bssid);
        fs.put("wifiversion", version);
        fs.put("wifichannel", channel);
        fs.put("rsni", rsni);
        fs.put("rcpi", rcpi);
        fs.put("speed", speed);
        fs.put("duration", duration);

        // For example, a duration of 2500 gives an occupancy of 0.25.
        Double occupancy = duration / 10000.0;
        fs.put("occupancy", occupancy);
    }

    private static void decodeWifiStatsExt(ByteBuffer buf, FlowKeyStore fs) throws Exception {
        // SSID
        int ssiLen = buf.getInt();
        if (ssiLen > 32) {
            if (ssiLen > 512) {
                throw new Exception("ssidLen = " + ssiLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad ssid length {0} > 32", ssiLen);
            }
        }

        if (ssiLen > 0) {
            byte[] strBytes = readPaddedBytes(buf, ssiLen);
            try {
                fs.put("ssid", new String(strBytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad ssid {0}", e.toString());
                }
            }
        }

        MacAddress bssid = readMacAddress(buf);
        int versionNum = buf.getInt();
        String version = wifiVersionName(versionNum);
        int transmissions = buf.getInt();
        int duration = buf.getInt();
        int retransDuration = buf.getInt();
        int channel = buf.getInt();
        long speed = buf.getLong();
        int power = buf.getInt();

        fs.put("bssid", bssid);
        fs.put("wifiversion", version);
        fs.put("transmissions", transmissions);
        fs.put("duration", duration);
        fs.put("retransduration", retransDuration);
        fs.put("wifichannel", channel);
        fs.put("speed", speed);
        fs.put("power", power);

        // Here occupancy counts retransmission time too. For example, 2000 + 500 gives 0.25.
        Double occupancy = (duration + retransDuration) / 10000.0;
        fs.put("occupancy", occupancy);
    }

    /**
     * This consumes a counted list of records without decoding them. Each record's length is
     * checked before the position moves, so a negative or oversized length throws instead of
     * setting an illegal position.
     */
    private static void skipRecords(ByteBuffer datain, FlowKeyStore fs) {
        int numRecords = datain.getInt();
        for (int i = 0; i < numRecords; i++) {
            int dataFormat = datain.getInt();
            int dataLen = datain.getInt();
            if (dataLen < 0 || dataLen > datain.remaining()) {
                throw new IllegalArgumentException("record length=" + dataLen);
            }
            switch (dataFormat) {
                default:
                    datain.position(datain.position() + dataLen);
                    break;
            }
        }
    }

    private static void decodeNatPorts(ByteBuffer datain, FlowKeyStore fs) {
        fs.put("natsrcport", unsignedInt(datain.getInt()));
        fs.put("natdstport", unsignedInt(datain.getInt()));
    }

    private static void decodeOutputMac(ByteBuffer datain, FlowKeyStore fs) {
        // The 4-byte ethernet type follows the two MAC addresses and is stored unsigned.
        datain.getInt(); // dropped
        fs.put("outputmacsource", readMacAddress(datain));
        fs.put("outputmacdestination", readMacAddress(datain));
        // The Ethernet protocol is the 2-byte ethernet type
        fs.put("outputethernetprotocol", unsignedInt(datain.getInt()));
    }

    private static void decodeInputMac(ByteBuffer datain, FlowKeyStore fs) {
        datain.getInt(); // dropped
        fs.put("inputmacsource", readMacAddress(datain));
        fs.put("inputmacdestination", readMacAddress(datain));
        // The Ethernet protocol is the 2-byte ethernet type
        fs.put("inputethernetprotocol", unsignedInt(datain.getInt()));
    }

    private static void decodeSampledIp(ByteBuffer datain, FlowKeyStore fs) {
        datain.getInt(); // dropped
        int protocol = datain.getInt();
        IpV4Address src = new IpV4Address(datain);
        IpV4Address dst = new IpV4Address(datain);
        // Both ports are always read, even for protocols other than TCP and UDP, so the buffer
        // stays aligned. They are stored only for protocol 6 or 17.
        int sPort = datain.getInt(); // tcp or udp source port
        int dPort = datain.getInt(); // tcp or udp dst port
        int tcpFlags = datain.getInt();
        int iptos = datain.getInt();
        // The TOS byte splits into DSCP (upper 6 bits) and ECN (lower 2 bits). For example, iptos
        // 184 gives dscp 46 and ecn 0.
        int dscp = (iptos >>> 2) & 0x3F;
        int ecn = iptos & 0x03;

        fs.put("inputiptos", formatBinary(iptos, 8));
        fs.put("inputipecn", formatBinary(ecn, 2));
        fs.put("inputipdscp", dscp);
        fs.put("inputipdscpname", dscpName(dscp));
        fs.put("inputipsource", src);
        fs.put("inputipdestination", dst);
        switch (protocol) {
            case 6: // TCP
                fs.put("inputtcpsourceport", sPort);
                fs.put("inputtcpdestinationport", dPort);
                // Only the low 9 bits of the flags are kept and formatted.
                fs.put("inputtcpflags", formatBinary(tcpFlags & 0x01FF, 9));
                break;
            case 17: // UDP
                fs.put("inputudpsourceport", sPort);
                fs.put("inputudpdestinationport", dPort);
                break;
        }
    }
}
