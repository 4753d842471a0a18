package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Decodes sFlow counter samples and some flow-record bodies from a ByteBuffer. Each decoder reads
 * its fields in wire order, so the buffer ends up at the next structure.
 */
public final class SflowCounterDecoder {
    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");
    /**
     * Defaults to "yes". Any other value, compared without case, turns it off.
     */
    static final boolean dsEntityToPort = "yes".equalsIgnoreCase(Main.getSystemProperty("sflow.dsentitytoport", "yes"));
    public static final float LOAD_FACTOR = 0.75f;
    /**
     * Math.ceil(133.333...) is 134, so this is 1.34.
     */
    public static final double CEIL_FACTOR = Math.ceil(133.33333333333334) / 100.0;

    private static final LongAdder datagramCounter = new LongAdder();

    private static final LongAdder errorCounter = new LongAdder();

    /**
     * The property is in seconds. The default of 600 gives 600000 ms.
     */
    public static final long STALE_AGE_MS = 1000L * Main.getIntProperty("stale.age", 600, LOG);

    /**
     * Defaults to 2 when the property is unset.
     */
    static final int MAX_OUT_OF_ORDER = Main.getIntProperty("seqno.maxoutoforder", 2, LOG);

    /**
     * One shared boxed value, stored as the request count of each decoded HTTP record.
     */
    static final Integer ONE = Integer.valueOf(1);

    public static final char NAME_SEPARATOR = '.';

    public static final String TOPOLOGY_TYPE = "TOPOLOGY";
    public static final String EDGE_TYPE = "EDGE";

    static final int MAX_BYTES = 100000;
    public static final String VERSION = "2.1";
    public static final String MACHINE_TYPE = "machine_type";
    public static final String UUID_KEY = "uuid";
    public static final String OS_RELEASE_KEY = "os_release";
    public static final String VIRTUAL_HOST_NAME = "vir_host_name";
    public static final String VIR_MACHINE_TYPE_KEY = "vir_machine_type";
    /**
     * Off unless the property is "yes" in any case.
     */
    private static final boolean PROMETHEUS_ENABLED = "yes".equalsIgnoreCase(Main.getSystemProperty("prometheus.type",
            "no"));
    public static final String METRIC_PREFIX = "sflow_";
    private static final int UNSET = -1;

    /**
     * The position in each of these tables is the numeric code it names, so entries must not be
     * reordered or removed.
     */
    private static final String[] MEMCACHE_PROTOCOLS = {"OTHER", "ASCII", "BINARY"};

    private static final String[] MEMCACHE_STATUS_NAMES = {"UNKNOWN", "OK", "ERROR", "CLIENT_ERROR", "SERVER_ERROR",
            "STORED", "NOT_STORED", "EXISTS", "NOT_FOUND", "DELETED"};

    private static final String[] APP_STATUS_NAMES = {"SUCCESS", "OTHER", "TIMEOUT", "INTERNAL_ERROR", "BAD_REQUEST",
            "FORBIDDEN", "TOO_LARGE", "NOT_IMPLEMENTED", "NOT_FOUND", "UNAVAILABLE", "UNAUTHORIZED"};

    private static final String[] MACHINE_TYPE_NAMES = {"unknown", "other", "x86", "x86_64", "ia64", "sparc", "alpha",
            "powerpc", "m68k", "mips", "arm", "hppa", "s390"};

    private static final String[] OS_NAMES = {"unknown", "other", "linux", "windows", "darwin", "hpux", "aix",
            "dragonfly", "freebsd", "netbsd", "openbsd", "osf", "solaris", "java"};

    // name followed by a 12 hex digit uid
    private static final Pattern NAME_UID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid>[0-9a-f]{12})$");

    /**
     * Fields are read in wire order: method, packed protocol, seven length-prefixed strings, two
     * 64-bit byte counts, duration, then status. Moving any read shifts every later field.
     */
    private static void decodeHttpRequest(ByteBuffer buf, FlowRecord store)
            throws Exception {
        int method = buf.getInt();
        int packedProtocol = buf.getInt(); // protocol = (major*1000 + minor)
        // Example: 1001 gives major 1 and minor 1, and 2000 gives "2.0".
        int protocolMajor = packedProtocol / 1000;
        int protocolMinor = packedProtocol - (protocolMajor * 1000);
        int uriLen = buf.getInt();
        // A length above the usual limit is only logged. Above 512 the record is rejected by
        // throwing, so a bad length cannot make the string read consume a large run of the buffer.
        // The same two-level check guards every string below.
        if (uriLen > 255) {
            if (uriLen > 512) {
                throw new Exception("uriLen = " + uriLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad httpurl length {0} > 255", uriLen);
            }
        }
        byte[] uriBytes = readPaddedBytes(buf, uriLen);
        int hostLen = buf.getInt();
        if (hostLen > 64) {
            if (hostLen > 512) {
                throw new Exception("hostLen = " + hostLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad httphost length {0} > 64", hostLen);
            }
        }
        byte[] hostBytes = readPaddedBytes(buf, hostLen);
        int refererLen = buf.getInt();
        if (refererLen > 255) {
            if (refererLen > 512) {
                throw new Exception("refererLen = " + refererLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad httpreferer length {0} > 255", refererLen);
            }
        }
        byte[] refererBytes = readPaddedBytes(buf, refererLen);
        int userAgentLen = buf.getInt();
        if (userAgentLen > 128) {
            if (userAgentLen > 512) {
                throw new Exception("userAgentLen = " + userAgentLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad httpuseragent length {0} > 128", userAgentLen);
            }
        }
        byte[] userAgentBytes = readPaddedBytes(buf, userAgentLen);
        int xffLen = buf.getInt();
        if (xffLen > 64) {
            if (xffLen > 512) {
                throw new Exception("xffLen = " + xffLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad httpxff length {0} > 64", xffLen);
            }
        }
        byte[] xffBytes = readPaddedBytes(buf, xffLen);
        int authUserLen = buf.getInt();
        if (authUserLen > 32) {
            if (authUserLen > 512) {
                throw new Exception("authUserLen = " + authUserLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad httpauthuser length {0} > 32", authUserLen);
            }
        }
        byte[] authUserBytes = readPaddedBytes(buf, authUserLen);
        int mimeTypeLen = buf.getInt();
        if (mimeTypeLen > 64) {
            if (mimeTypeLen > 512) {
                throw new Exception("mimeTypeLen = " + mimeTypeLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad httpmimetype length {0} > 64", mimeTypeLen);
            }
        }
        byte[] mimeTypeBytes = readPaddedBytes(buf, mimeTypeLen);
        // These can only be read once every string has been consumed.
        long reqBytes = buf.getLong();
        long respBytes = buf.getLong();
        int duration = buf.getInt();
        int status = buf.getInt();
        store.put("httpmethod", httpMethodName(method));
        store.put("httpprotocol", Integer.toString(protocolMajor) + "." + Integer.toString(protocolMinor));
        // Empty strings are not stored, so the key stays absent rather than holding "".
        if (hostBytes.length > 0) {
            try {
                store.put("httphost", new String(hostBytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad httphost {0}", e.toString());
                }
            }
        }
        if (userAgentBytes.length > 0) {
            try {
                store.put("httpuseragent", new String(userAgentBytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad httpuseragent {0}", e.toString());
                }
            }
        }
        if (xffBytes.length > 0) {
            try {
                store.put("httpxff", new String(xffBytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad httpxff {0}", e.toString());
                }
            }
        }
        if (authUserBytes.length > 0) {
            try {
                store.put("httpauthuser", new String(authUserBytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad httpauthuser {0}", e.toString());
                }
            }
        }
        if (mimeTypeBytes.length > 0) {
            try {
                store.put("httpmimetype", new String(mimeTypeBytes, "US-ASCII"));
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad httpmimetype {0}", e.toString());
                }
            }
        }
        if (uriBytes.length > 0) {
            try {
                String url = new String(uriBytes, "US-ASCII");
                store.put("httpurl", url);
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad URI encoding, {0}", e.getMessage());
                }
            }
        }
        if (refererBytes.length > 0) {
            try {
                String referer = new String(refererBytes, "US-ASCII");
                store.put("httpreferer", referer);
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad referer URI encoding, {0}", e.getMessage());
                }
            }
        }
        store.put("httpstatus", unsignedInt(status));
        // This is the sum of both directions. For example, 300 request bytes and 1200 response
        // bytes give 1500.
        store.put("bytes", reqBytes + respBytes);
        store.put("reqbytes", reqBytes);
        store.put("respbytes", respBytes);
        store.put("duration", duration);
        // Each decoded record counts as one request.
        store.put("requests", ONE);
    }

    /**
     * Uses the same length rules as decodeHttpRequest. Both strings are read before either is
     * stored, so the buffer ends past the record even when a string is not stored.
     */
    private static void decodeHttpProxy(ByteBuffer buf, FlowRecord store)
            throws Exception {
        int urlLen = buf.getInt();
        if (urlLen > 255) {
            if (urlLen > 512) {
                throw new Exception("uriLen = " + urlLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad uri length {0} > 255", urlLen);
            }
        }
        byte[] urlBytes = readPaddedBytes(buf, urlLen);
        int hostLen = buf.getInt();
        if (hostLen > 64) {
            if (hostLen > 512) {
                throw new Exception("hostLen = " + hostLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad host length {0} > 64", hostLen);
            }
        }
        byte[] hostBytes = readPaddedBytes(buf, hostLen);
        // Tests the declared length, so a zero length leaves the key unset.
        if (urlLen > 0) {
            try {
                String url = new String(urlBytes, "US-ASCII");
                store.put("httpproxyurl", url);
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad proxy URI encoding, {0}", e.getMessage());
                }
            }
        }
        if (hostLen > 0) {
            try {
                String host = new String(hostBytes, "US-ASCII");
                store.put("httpproxyhost", host);
            } catch (UnsupportedEncodingException e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "bad proxy host encoding, {0}", e.getMessage());
                }
            }
        }
    }

    /**
     * All twelve words are read up front, so the buffer always advances 48 bytes whatever the
     * values are.
     */
    private static void decodeTcpInfo(ByteBuffer buf, FlowRecord store)
            throws Exception {
        int direction = buf.getInt();
        long sndMss = unsignedInt(buf.getInt());
        long rcvMss = unsignedInt(buf.getInt());
        long unacked = unsignedInt(buf.getInt());
        long lost = unsignedInt(buf.getInt());
        long retrans = unsignedInt(buf.getInt());
        long pmtu = unsignedInt(buf.getInt());
        long rtt = unsignedInt(buf.getInt());
        long rttVar = unsignedInt(buf.getInt());
        long cwndSnd = unsignedInt(buf.getInt());
        long reordering = unsignedInt(buf.getInt());
        long rttMin = unsignedInt(buf.getInt());

        // Any direction other than 1 or 2 leaves tcpdirection unset.
        switch (direction) {
            case 1:
                store.put("tcpdirection", "received");
                break;
            case 2:
                store.put("tcpdirection", "sent");
                break;
        }

        // Zero values of mss, pmtu, cwnd, rtt and rttMin are left out. The unacked, lost, retrans
        // and reordering counts are stored even when zero.
        if (sndMss > 0) {
            store.put("tcpmsssnd", sndMss);
        }
        if (rcvMss > 0) {
            store.put("tcpmssrcv", rcvMss);
        }
        store.put("tcpunacked", unacked);
        store.put("tcplost", lost);
        store.put("tcpretrans", retrans);
        if (pmtu > 0) {
            store.put("tcppmtu", pmtu);
        }
        if (cwndSnd > 0) {
            store.put("tcpcwndsnd", cwndSnd);
        }
        store.put("tcpreordering", reordering);

        // This guards the divisions below. With rtt at zero, neither the rate nor the relative
        // error is computed.
        if (rtt > 0) {
            store.put("tcprtt", rtt);
            // add estimated transport bits-per-second
            if (cwndSnd > 0 && sndMss > 0) {
                // Example: cwnd 10, mss 1448 and rtt 20000 give 10 * 1448 * 8000000 / 20000 =
                // 5792000.
                store.put("tcpsndbps", (cwndSnd * sndMss * 8000000L) / rtt);
            }
            if (rttVar > 0) {
                store.put("tcprttvar", rttVar);
                // The square root of rttVar is stored as the deviation, and tcprttserr is that
                // deviation divided by rtt. For example, rttVar 400 and rtt 1000 give 20 and 0.02.
                double rttSDev = Math.sqrt(rttVar);
                store.put("tcprttsdev", rttSDev);
                store.put("tcprttserr", rttSDev / rtt);
            }
        }
        if (rttMin > 0) {
            store.put("tcprttmin", rttMin);
            if (rtt > 0) {
                // This is only computed when both rtt and rttMin are non-zero.
                store.put("tcprttwait", rtt - rttMin);
            }
        }
    }

    /**
     * Each endpoint is a pair of words. A pair of zeros stores no key.
     */
    private static void decodeSwitchPorts(ByteBuffer buf, FlowRecord store)
            throws Exception {
        int sourceHi = buf.getInt();
        int sourceLo = buf.getInt();
        int destHi = buf.getInt();
        int destLo = buf.getInt();
        if (sourceHi != 0 || sourceLo != 0) {
            store.put("dssource", formatPair(sourceHi, sourceLo));
        }
        if (destHi != 0 || destLo != 0) {
            store.put("dsdestination", formatPair(destHi, destLo));
        }
    }

    /**
     * The data-source key comes from a single word here, while decodeCounterSampleIndexed builds
     * it from two.
     */
    private static void decodeCounterSampleV2(ByteBuffer buf, long sampleTime, AgentAddress agent, SnmpIfNameCache snmpIfCache, int dsIndex,
            AgentState agentState, int format) throws Exception {

        int seqNo = buf.getInt();
        String dsKey = formatPackedVersion(buf.getInt());
        CounterSampler ds = agentState.samplers.get(dsKey);

        // reset is passed to every counter decoder for this sample. It is true only when an
        // existing sampler rejected the sequence number.
        boolean reset = false;
        if (ds == null) {
            // new data source
            ds = new CounterSampler(sampleTime, seqNo);
            agentState.samplers.put(dsKey, ds);
        } else {
            reset = !ds.accepts(seqNo);
            if (reset) {
                // data source reset
                ds.restart();
            } else {
                // update data source time
                ds.touch(sampleTime);
            }
        }
        // This word is read and discarded so the counters type that follows is read from the right
        // place.
        buf.getInt();
        int counters_type = buf.getInt();
        // Types 3 and 5 carry a trailing block after the interface counters, which is skipped by
        // its fixed size of 72 or 80 bytes. Type 7 is skipped whole as 28 bytes. This format has
        // no length word, so an unknown type cannot be stepped over and the sample is abandoned by
        // throwing.
        switch (counters_type) {
            case 1:
                decodeInterfaceCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, ds, reset);
                break;
            case 2:
                decodeInterfaceCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, ds, reset);
                decodeEthernetCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, ds, reset);
                break;
            case 3:
                decodeInterfaceCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, ds, reset);
                buf.position(buf.position() + 72);
                break;
            case 4:
                decodeInterfaceCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, ds, reset);
                break;
            case 5:
                decodeInterfaceCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, ds, reset);
                buf.position(buf.position() + 80);
                break;
            case 6:
                decodeInterfaceCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, ds, reset);
                break;
            case 7:
                buf.position(buf.position() + 28);
                break;
            default:
                throw new Exception("sFlow v2/4 counters_type=" + counters_type);
        }
    }

    /**
     * Each record is a format word, a length word, then the body. end marks where the next record
     * starts, so the length word, not the decoder, decides the position after each record.
     */
    private static void decodeCounterRecords(ByteBuffer buf, long sampleTime, AgentAddress agent, SnmpIfNameCache snmpIfCache, int dsIndex,
            String dsKey, CounterSampler samples, final boolean reset) throws Exception {
        // A recordCount of zero or less decodes nothing.
        int recordCount = buf.getInt();
        for (int recordNo = 0; recordNo < recordCount; recordNo++) {
            int format = buf.getInt();
            int flowLength = buf.getInt();
            int end = buf.position() + flowLength;
            switch (format) {
                case 1:
                    decodeInterfaceCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2:
                    decodeEthernetCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 6:
                    decodeWifiCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 7:
                    decodeLagCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 10:
                    decodeOpticalModule(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 11:
                    decodePfcCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 1001:
                    decodeProcessorCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 1002:
                    decodeRadioCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 1004:
                    decodeOpenFlowPort(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 1005:
                    readIfName(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2000:
                    readHostName(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2001:
                    readCounterBlock(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples);
                    break;
                case 2002:
                    readHostParent(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2003:
                    // This decoder is given end because it reads a body whose size is not fixed.
                    readHostCpu(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset, end);
                    break;
                case 2004:
                    readMemory(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2005:
                    readDiskIo(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2006:
                    readNetIo(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2007:
                    readIpCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2008:
                    readIcmpCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2009:
                    readTcpCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2010:
                    readUdpCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2100:
                    readNodeCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2101:
                    readVirCpuCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2102:
                    readVirMemCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2103:
                    readVirDiskCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2104:
                    readVirNetCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2105:
                    readJvmInfo(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2106:
                    readJvmCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2201:
                    readHttpCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2202:
                    readAppCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2203:
                    readAppResourceCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2204:
                    reportMemcache(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2206:
                    readWorkerCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 2207:
                    readOvsDpCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                // These formats are recognised, but their bodies are skipped unread.
                case 17612802:
                    buf.position(end);
                    break;
                case 17612809:
                    buf.position(end);
                    break;
                case 18075651:
                    readAdapterCounters(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 23359489:
                    reportBcm(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                case 167288833:
                    reportA10(buf, sampleTime, agent, snmpIfCache, dsIndex, dsKey, samples, reset);
                    break;
                // Unknown formats are skipped by their declared length, so one unrecognised record
                // does not stop the rest of the sample.
                default:
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.log(Level.FINER, "unknown sFlow v5 counter record type {0} agent {1}",
                                new Object[]{format, agent.toString()});
                    }
                    buf.position(end);
                    break;
            } // end of switch

            // make sure there are no extra bytes left in the record
            if (buf.position() != end) {
                // Reading past the declared length means the length word and the body disagree.
                // Later records cannot then be located, so the whole sample is rejected.
                if (buf.position() >= end) {
                    // overrun
                    throw new Exception("bad record length for counter " + format);
                } else {
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.log(Level.FINER, "unknown data in counter record {0} agent {1}",
                                new Object[]{format, agent.toString()});
                    }
                    // Unread trailing bytes are skipped so the next record starts exactly at end.
                    buf.position(end);
                }
            }
        }
    }

    /**
     * finish is called only after every record has decoded without throwing.
     */
    private static void decodeCounterSample(ByteBuffer buf, long sampleTime, AgentAddress agent, SnmpIfNameCache snmp, int dsIndex, AgentState agentState)
            throws Exception {
        buf.position();
        int seqNo = buf.getInt();
        String dsKey = formatPackedVersion(buf.getInt());
        CounterSampler samples = agentState.samplers.get(dsKey);

        boolean reset = false;
        if (samples == null) {
            // new data source
            samples = new CounterSampler(sampleTime, seqNo);
            agentState.samplers.put(dsKey, samples);
        } else {
            // An existing sampler that rejects the sequence number is restarted, and its records
            // are decoded with reset set. Otherwise only its time is updated.
            reset = !samples.accepts(seqNo);
            if (reset) {
                // data source reset
                samples.restart();
            } else {
                // update data source time
                samples.touch(sampleTime);
            }
        }

        decodeCounterRecords(buf, sampleTime, agent, snmp, dsIndex, dsKey, samples, reset);

        // This is not reached if any record throws, so a rejected sample is never finished.
        samples.finish(sampleTime);
    }

    /**
     * Same as decodeCounterSample, except the key is built from two words.
     */
    private static void decodeCounterSampleIndexed(ByteBuffer buf, long sampleTime, AgentAddress agent, SnmpIfNameCache snmp, int dsIndex, AgentState agentState)
            throws Exception {
        buf.position();
        int seqNo = buf.getInt();
        // Java evaluates arguments left to right, so the first word read becomes the first element
        // of the pair.
        String dsKey = formatPair(buf.getInt(), buf.getInt());
        CounterSampler samples = agentState.samplers.get(dsKey);

        boolean reset = false;
        if (samples == null) {
            // new data source
            samples = new CounterSampler(sampleTime, seqNo);
            agentState.samplers.put(dsKey, samples);
        } else {
            reset = !samples.accepts(seqNo);
            if (reset) {
                // data source reset
                samples.restart();
            } else {
                // update data source time
                samples.touch(sampleTime);
            }
        }

        decodeCounterRecords(buf, sampleTime, agent, snmp, dsIndex, dsKey, samples, reset);

        samples.finish(sampleTime);
    }

}
