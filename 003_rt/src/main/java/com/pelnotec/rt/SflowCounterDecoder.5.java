package com.pelnotec.rt;

import com.pelnotec.rt.PacketDecoder.HeaderType;
import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;
import com.pelnotec.rt.Records.MacAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public final class SflowCounterDecoder {

    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");

    /*
     * Whether a data source entity index is treated as a port index
     */
    static final boolean dsEntityToPort = "yes".equalsIgnoreCase(Main.getSystemProperty("sflow.dsentitytoport", "yes"));

    public static final float LOAD_FACTOR = 0.75f;

    /**
     * This evaluates to ceil(133.33...) / 100 = 134 / 100 = 1.34.
     */
    public static final double CEIL_FACTOR = Math.ceil(4 * 100.0 / 3.0) / 100.0;

    private static final LongAdder PACKET_COUNTER = new LongAdder();

    private static final LongAdder SAMPLE_COUNTER = new LongAdder();

    /**
     * The property is in seconds. The default of 600 gives 600000 ms.
     */
    public static final long STALE_AGE_MS = 1000L * Main.getIntProperty("stale.age", 600, LOG);

    // maximum tolerated out-of-order sequence numbers
    static final int MAX_OUT_OF_ORDER = Main.getIntProperty("seqno.maxoutoforder", 2, LOG);

    static final Integer ONE = 1;
    public static final char NAME_SEPARATOR = '.';

    public static final String TOPOLOGY_TYPE = "TOPOLOGY";

    public static final String EDGE_TYPE = "EDGE";

    public static final String AGGREGATE_AVG = "AVG";

    public static final String UNKNOWN_VALUE = "unknown";
    public static final String DISCARD_VALUE = "discard";
    public static final String MULTIPLE_VALUE = "multiple";

    static final int MAX_RECORDS = 100000;

    public static final String VERSION = "2.1";

    private static final boolean PROMETHEUS_ENABLED = "yes".equalsIgnoreCase(Main.getSystemProperty("prometheus.type", "no"));

    public static final String GAUGE_TYPE = "gauge";
    public static final String METRIC_PREFIX = "sflow_";

    private static final int NOT_SET = -1;

    private static final String[] ENCODING_NAMES = new String[] { "OTHER", "ASCII", "BINARY" };

    private static final String[] STATUS_NAMES2 = new String[] { "UNKNOWN", "OK", "ERROR", "CLIENT_ERROR",
            "SERVER_ERROR", "STORED", "NOT_STORED", "EXISTS", "NOT_FOUND", "DELETED" };

    private static final String[] STATUS_NAMES = new String[] { "SUCCESS", "OTHER", "TIMEOUT", "INTERNAL_ERROR", "BAD_REQUEST",
            "FORBIDDEN", "TOO_LARGE", "NOT_IMPLEMENTED", "NOT_FOUND", "UNAVAILABLE", "UNAUTHORIZED" };

    private static final String[] HTTP_METHODS = new String[] { "OTHER", "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE",
            "TRACE", "CONNECT" };

    private static final String[] ARCH_NAMES = new String[] { "unknown", "other", "x86", "x86_64", "ia64", "sparc",
            "alpha", "powerpc", "m68k", "mips", "arm", "hppa", "s390" };

    private static final String[] OS_NAMES = new String[] { "unknown", "other", "linux", "windows", "darwin", "hpux",
            "aix", "dragonfly", "freebsd", "netbsd", "openbsd", "osf", "solaris", "java" };

    /**
     * Matches a dot-free name, one dot, then exactly 12 lowercase hex digits, for example
     * "eth0.0123456789ab". Uppercase hex or a second dot does not match.
     */
    private static final Pattern NAME_UID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid>[0-9a-f]{12})$");

    public static final String MACHINE_TYPE = "machine_type";
    public static final String OS_NAME_KEY = "os_name";
    public static final String UUID_KEY = "uuid";
    public static final String OS_RELEASE_KEY = "os_release";
    public static final String VIRTUAL_HOST_NAME = "vir_host_name";
    public static final String VIR_MACHINE_TYPE_KEY = "vir_machine_type";

    public static final int BATCH_SIZE = 100;

    /**
     * Maps a 6-bit DSCP value to its class name. Only the standard code points listed below have
     * names.
     */
    static String dscpName(int dscp) {
        String name = switch (dscp) {
            case 0 -> "be";
            case 1 -> "le";
            case 8 -> "cs1";
            case 10 -> "af11";
            case 12 -> "af12";
            case 14 -> "af13";
            case 16 -> "cs2";
            case 18 -> "af21";
            case 20 -> "af22";
            case 22 -> "af23";
            case 24 -> "cs3";
            case 26 -> "af31";
            case 28 -> "af32";
            case 30 -> "af33";
            case 32 -> "cs4";
            case 34 -> "af41";
            case 36 -> "af42";
            case 38 -> "af43";
            case 40 -> "cs5";
            case 44 -> "voice-admit";
            case 46 -> "ef";
            case 48 -> "cs6";
            case 56 -> "cs7";
            default -> null;
        };
        // Known code points get a name plus the number, for example 46 gives "ef(46)". Unlisted
        // values such as 5 give just "5".
        return name != null ? name + "(" + dscp + ")" : Integer.toString(dscp);
    }

    /*
     * Decodes an sFlow v2/v4 flow sample
     */
    private static void decodeFlowSampleV2(ByteBuffer buf, long time, AgentAddress agent, SnmpIfNameCache ifNames,
            int boot, AgentState agentState, int sFlowVersion) throws Exception {

        int flowSequenceNumber = buf.getInt();
        int source = buf.getInt();
        int sourceType = getTopByte(source);
        int sourceIndex = getLowBits(source);
        String path = formatPair(sourceType, sourceIndex);

        int samplingRate = buf.getInt();
        int samplePool = buf.getInt();
        int drops = buf.getInt();

        EsrPathState pathState = agentState.pathStates.get(path);
        boolean sequenceOK = true;
        if (pathState == null) {
            // The first sample seen for a path creates its state and is accepted without a
            // sequence check.
            pathState = new EsrPathState(time, flowSequenceNumber, samplePool, samplingRate, drops);
            agentState.pathStates.put(path, pathState);
        } else {
            sequenceOK = pathState.checkSequence(flowSequenceNumber);
            if (sequenceOK) {
                pathState.update(samplePool, samplingRate, drops);
            } else {
                // An out-of-order sample calls reset instead of update. The tolerance for
                // out-of-order numbers comes from MAX_OUT_OF_ORDER.
                pathState.reset(samplePool, samplingRate, drops);
            }
        }
        // The path is marked seen at this time whether or not the sequence was accepted.
        pathState.markSeen(time);
        FlowKeyStore flow = new FlowKeyStore(
                time,
                agent,
                ifNames,
                boot,
                agentState,
                false,
                pathState,
                path);

        int inputIf = buf.getInt();
        // 0 means unknown. unsignedInt keeps indexes above 2^31 positive, so 0xFFFFFFFE prints as
        // 4294967294, not a negative number.
        flow.put("inputifindex", 0 == inputIf ? UNKNOWN_VALUE : Long.toString(unsignedInt(inputIf)));

        int outIf = buf.getInt();
        // A clear high bit means a single output interface. A set high bit means the low 31 bits
        // hold the number of output interfaces, for example 0x80000003 gives count 3.
        boolean singleOut = (0x80000000 & outIf) == 0;
        if (singleOut) {
            // 0 reads as unknown and 0x3fffffff as internal; any other value is reported as an
            // unsigned index.
            flow.put("outputifindex", 0 == outIf ? UNKNOWN_VALUE
                    : 0x3fffffff == outIf ? "internal"
                            : Long.toString(unsignedInt(outIf)));
        } else {
            flow.put("outputifindex", MULTIPLE_VALUE);
            flow.put("outputifcount", Integer.valueOf(0x7fffffff & outIf));
        }

        if (sourceType == 0 && sourceIndex != 0) {
            // When input and output are the same port as the source, the indexes alone cannot give
            // a direction, so the path state is asked. Any answer other than ingress or egress
            // leaves direction unset.
            if (singleOut && inputIf == outIf) {
                if (sourceIndex == inputIf) {
                    String direction = pathState.direction(time);
                    if ("ingress".equals(direction) || "egress".equals(direction)) {
                        flow.put("direction", direction);
                    }
                }
            } else {
                if (sourceIndex == inputIf) {
                    // Ingress and egress times are stored on the path state, which is the same
                    // object later asked for a direction when input and output are equal.
                    pathState.setLastIngressTime(time);
                    flow.put("direction", "ingress");
                } else if (singleOut && sourceIndex == outIf) {
                    pathState.setLastEgressTime(time);
                    flow.put("direction", "egress");
                } else if ("internal".equals(flow.get("inputifindex"))) {
                    flow.put("direction", "egress");
                } else if ("internal".equals(flow.get("outputifindex"))) {
                    flow.put("direction", "ingress");
                }
            }
        }

        int packetDataTypeCode = buf.getInt();
        switch (packetDataTypeCode) {
            case 1:
                decodeSampledHeader(buf, flow, sFlowVersion);
                break;
            case 2:
                decodeIpv4(buf, flow);
                break;
            case 3:
                decodeIpv6(buf, flow);
                break;
            default:
                // v2/v4 records carry no length field, so an unknown type cannot be skipped and
                // the whole datagram must be abandoned.
                throw new Exception("sFlow v4 packet_data_type=" + packetDataTypeCode);
        }

        int extendedDataCount = buf.getInt();
        for (int i = 0; i < extendedDataCount; i++) {
            int extendedDataCode = buf.getInt();
            switch (extendedDataCode) {
                case 1:
                    decodeVlan(buf, flow);
                    break;
                case 2:
                    decodeExtendedRouter(buf, flow);
                    break;
                case 3:
                    decodeExtendedGateway(buf, flow, sFlowVersion);
                    break;
                case 4:
                    decodeUsers(buf, flow, sFlowVersion);
                    break;
                case 5:
                    decodeUrl(buf, flow, sFlowVersion);
                    break;
                default:
                    throw new Exception("sFlow v2/4 extended_data_type=" + extendedDataCode);
            }
        }

        // An out-of-order sample is still parsed to the end, so the buffer sits at the next
        // sample, but it is never flushed.
        if (sequenceOK) {
            flow.flush();
        }
    }

    /**
     * Each record is an enterprise/format word, a byte length, then the body. The length lets
     * unknown types be skipped and known ones be validated.
     */
    private static void decodeFlowRecords(ByteBuffer buf, FlowKeyStore flow, AgentAddress agent) throws Exception {
        int recordCount = buf.getInt();
        for (int i = 0; i < recordCount; i++) {
            int enterprise_format = buf.getInt();
            int recordLength = buf.getInt();
            // The end offset is fixed before decoding, so each record can be checked against its
            // declared length whatever the decoder consumed.
            int recordEnd = buf.position() + recordLength;
            switch (enterprise_format) {
                case 1:
                    decodeSampledHeader(buf, flow, 5);
                    break;
                case 2:
                    decodeEthernetFrame(buf, flow);
                    break;
                case 3:
                    decodeIpv4(buf, flow);
                    break;
                case 4:
                    decodeIpv6(buf, flow);
                    break;
                case 1001:
                    decodeVlan(buf, flow);
                    break;
                case 1002:
                    decodeExtendedRouter(buf, flow);
                    break;
                case 1003:
                    decodeExtendedGateway(buf, flow, 5);
                    break;
                case 1004:
                    decodeUsers(buf, flow, 5);
                    break;
                case 1005:
                    decodeUrl(buf, flow, 5);
                    break;
                case 1006:
                    decodeExtendedMpls(buf, flow);
                    break;
                case 1007:
                    decodeExtendedNat(buf, flow);
                    break;
                case 1008:
                    decodeMplsTunnel(buf, flow);
                    break;
                case 1009:
                    decodeMplsVc(buf, flow);
                    break;
                case 1010:
                    decodeMplsFtn(buf, flow);
                    break;
                case 1011:
                    decodeMplsFec(buf, flow);
                    break;
                case 1012:
                    decodeVlanTunnel(buf, flow);
                    break;
                case 1013:
                    decodeCipherSuite(buf, flow);
                    break;
                case 1014:
                    decodeWifiStats(buf, flow);
                    break;
                case 1015:
                    decodeWifiStatsExt(buf, flow);
                    break;
                case 1016:
                    skipRecords(buf, flow);
                    break;
                case 1020:
                    decodeNatPorts(buf, flow);
                    break;
                case 1021:
                    decodeOutputMac(buf, flow);
                    break;
                case 1022:
                    decodeInputMac(buf, flow);
                    break;
                case 1023:
                    decodeSampledIp(buf, flow);
                    break;
                case 1024:
                    decodeSampledIpv6(buf, flow);
                    break;
                case 1025:
                    decodeExtendedSocket(buf, flow);
                    break;
                case 1026:
                    decodeExtendedProxy(buf, flow);
                    break;
                case 1027:
                    decodeExtendedQueue(buf, flow);
                    break;
                case 1028:
                    decodeExtendedEgressQueue(buf, flow);
                    break;
                case 1029:
                    decodeExtendedAcl(buf, flow);
                    break;
                case 1030:
                    decodeExtendedFunction(buf, flow);
                    break;
                case 1036:
                    decodeExtendedMeta(buf, flow);
                    break;
                case 1037:
                    decodeExtendedVrf(buf, flow);
                    break;
                case 1038:
                    decodeExtendedRelay(buf, flow);
                    break;
                case 1039:
                    decodeExtendedInterface(buf, flow);
                    break;
                case 1040:
                    decodeExtendedSlot(buf, flow);
                    break;
                case 1041:
                    decodeExtendedCluster(buf, flow);
                    break;
                case 1042:
                    decodeExtendedFabric(buf, flow);
                    break;
                case 1043:
                    decodeExtendedMulticast(buf, flow);
                    break;
                case 2100:
                    decodeExtendedBridge(buf, flow);
                    break;
                case 2101:
                    decodeExtendedFrame(buf, flow);
                    break;
                case 2102:
                    decodeExtendedLoad(buf, flow);
                    break;
                case 2103:
                    decodeExtendedCore(buf, flow);
                    break;
                case 2200:
                    decodeExtendedPacket(buf, flow);
                    break;
                case 2202:
                    decodeExtendedRoute(buf, flow);
                    break;
                case 2206:
                    decodeHttpRequest(buf, flow);
                    break;
                case 2207:
                    decodeExtendedAgent(buf, flow);
                    break;
                case 2209:
                    decodeTcpInfo(buf, flow);
                    break;
                case 2210:
                    decodeSwitchPorts(buf, flow);
                    break;
                default:
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.log(Level.FINER, "unknown sFlow v5 flow record type {0} agent {1}",
                                new Object[] { enterprise_format, agent.toString() });
                    }
                    // Unknown record types are skipped by their declared length rather than
                    // parsed.
                    buf.position(recordEnd);
                    break;
            }
            // Reading past the declared end throws, because the following records would be
            // misaligned. Reading short only logs, and jumps to the declared end.
            if (buf.position() != recordEnd) {
                if (buf.position() >= recordEnd) {
                    throw new Exception("bad record length for flow " + enterprise_format);
                } else {
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.log(Level.FINER, "unknown data in flow record {0} agent {1}",
                                new Object[] { enterprise_format, agent.toString() });
                    }
                    buf.position(recordEnd);
                }
            }
        }
    }

    /*
     * Decodes an sFlow v5 flow sample with packed interface indexes
     */
    private static void decodeFlowSample(ByteBuffer buf, long time, AgentAddress agent, SnmpIfNameCache ifNames,
            int boot, AgentState agentState) throws Exception {

        int flowSequenceNumber = buf.getInt();
        int source = buf.getInt();
        int sourceType = getTopByte(source);
        int sourceIndex = getLowBits(source);
        String path = formatPair(sourceType, sourceIndex);

        int samplingRate = buf.getInt();
        int samplePool = buf.getInt();
        int drops = buf.getInt();

        EsrPathState pathState = agentState.pathStates.get(path);
        boolean sequenceOK = true;
        if (pathState == null) {
            pathState = new EsrPathState(time, flowSequenceNumber, samplePool, samplingRate, drops);
            agentState.pathStates.put(path, pathState);
        } else {
            sequenceOK = pathState.checkSequence(flowSequenceNumber);
            if (sequenceOK) {
                pathState.update(samplePool, samplingRate, drops);
            } else {
                pathState.reset(samplePool, samplingRate, drops);
            }
        }
        pathState.markSeen(time);
        int inputIf = buf.getInt();
        // The top two bits select the format and the low 30 bits carry the value. For example,
        // 0x80000005 gives format 2 with value 5 (multiple interfaces, count 5), and 0x40000001
        // gives format 1 (discard with reason 1). Format 3 matches no case and leaves the key
        // unset.
        int inputFormat = (inputIf >>> 30) & 3;
        int inputValue = (inputIf & 0x3fffffff);
        int outIf = buf.getInt();
        int outputFormat = (outIf >>> 30) & 3;
        int outputValue = (outIf & 0x3fffffff);

        // With the port option on, a data-source-entity sample (type 2) is re-keyed to a port path
        // named after the input interface value. The sequence check above was made against the
        // original path's state, and the re-keyed state either starts with zero counters or copies
        // from that original state.
        if (dsEntityToPort && sourceType == 2) {
            sourceType = 0;
            sourceIndex = inputValue;
            EsrPathState prevState = pathState;
            path = formatPair(sourceType, sourceIndex);
            pathState = agentState.pathStates.get(path);
            if (pathState == null) {
                pathState = new EsrPathState(time, 0, 0, 0, 0);
                agentState.pathStates.put(path, pathState);
            } else {
                pathState.copyFrom(prevState);
            }
        }

        FlowKeyStore flow = new FlowKeyStore(
                time,
                agent,
                ifNames,
                boot,
                agentState,
                false,
                pathState,
                path);

        switch (inputFormat) {
            case 0:
                flow.put("inputifindex", 0 == inputValue ? UNKNOWN_VALUE
                        : 0x3fffffff == inputValue ? "internal" : Long.toString(unsignedInt(inputValue)));
                break;
            case 1:
                flow.put("inputifindex", DISCARD_VALUE);
                flow.put("inputdiscardreason", reasonName(inputValue));
                break;
            case 2:
                flow.put("inputifindex", MULTIPLE_VALUE);
                flow.put("inputifcount", Long.toString(unsignedInt(inputValue)));
                break;
        }
        switch (outputFormat) {
            case 0:
                flow.put("outputifindex", 0 == outputValue ? UNKNOWN_VALUE
                        : 0x3fffffff == outputValue ? "internal" : Long.toString(unsignedInt(outputValue)));
                break;
            case 1:
                flow.put("outputifindex", DISCARD_VALUE);
                flow.put("outputdiscardreason", reasonName(outputValue));
                break;
            case 2:
                flow.put("outputifindex", MULTIPLE_VALUE);
                flow.put("outputifcount", Long.valueOf(unsignedInt(outputValue)));
                break;
        }
        if (sourceType == 0 && sourceIndex != 0) {
            // With identical input and output ports equal to the source index, the direction comes
            // from the path state. Otherwise it comes from which side matches the source, with
            // internal interfaces as a fallback.
            if (inputFormat == 0 && outputFormat == 0 && inputValue == outputValue) {
                if (sourceIndex == inputValue) {
                    String direction = pathState.direction(time);
                    if ("ingress".equals(direction) || "egress".equals(direction)) {
                        flow.put("direction", direction);
                    }
                }
            } else {
                if (inputFormat == 0 && sourceIndex == inputValue) {
                    pathState.setLastIngressTime(time);
                    flow.put("direction", "ingress");
                } else if (outputFormat == 0 && sourceIndex == outputValue) {
                    pathState.setLastEgressTime(time);
                    flow.put("direction", "egress");
                } else if ("internal".equals(flow.get("inputifindex"))) {
                    flow.put("direction", "egress");
                } else if ("internal".equals(flow.get("outputifindex"))) {
                    flow.put("direction", "ingress");
                }
            }
        }

        decodeFlowRecords(buf, flow, agent);

        // The records are decoded even when the sequence check failed, to keep the buffer aligned.
        // Only in-sequence samples are flushed.
        if (sequenceOK) {
            flow.flush();
        }
    }

    /**
     * Expanded sFlow v5 flow sample. Source type and index, and each interface's format and value,
     * arrive as separate 32-bit words instead of packed fields.
     */
    private static void decodeExpandedFlowSample(ByteBuffer buf, long time, AgentAddress agent, SnmpIfNameCache ifNames,
            int boot, AgentState agentState) throws Exception {

        int flowSequenceNumber = buf.getInt();
        int sourceType = buf.getInt();
        int sourceIndex = buf.getInt();
        String path = formatPair(sourceType, sourceIndex);

        int samplingRate = buf.getInt();
        int samplePool = buf.getInt();
        int drops = buf.getInt();

        EsrPathState pathState = agentState.pathStates.get(path);
        boolean sequenceOK = true;
        if (pathState == null) {
            pathState = new EsrPathState(time, flowSequenceNumber, samplePool, samplingRate, drops);
            agentState.pathStates.put(path, pathState);
        } else {
            sequenceOK = pathState.checkSequence(flowSequenceNumber);
            if (sequenceOK) {
                pathState.update(samplePool, samplingRate, drops);
            } else {
                pathState.reset(samplePool, samplingRate, drops);
            }
        }
        pathState.markSeen(time);
        // In the expanded sample, format and value are separate 32-bit words, so the value is not
        // limited to 30 bits.
        int inputFormat = buf.getInt();
        int inputValue = buf.getInt();
        int outputFormat = buf.getInt();
        int outputValue = buf.getInt();

        // Same re-keying as the compact sample: type 2 becomes a port path on the input interface
        // value, and the sequence was already checked on the original path's state.
        if (dsEntityToPort && sourceType == 2) {
            sourceType = 0;
            sourceIndex = inputValue;
            EsrPathState prevPathState = pathState;
            path = formatPair(sourceType, sourceIndex);
            pathState = agentState.pathStates.get(path);
            if (pathState == null) {
                pathState = new EsrPathState(time, 0, 0, 0, 0);
                agentState.pathStates.put(path, pathState);
            } else {
                pathState.copyFrom(prevPathState);
            }
        }

        FlowKeyStore flow = new FlowKeyStore(
                time,
                agent,
                ifNames,
                boot,
                agentState,
                false,
                pathState,
                path);

        switch (inputFormat) {
            case 0:
                // Here "internal" is the all-ones word (-1), not 0x3fffffff as in the compact
                // sample, because the value has its own full 32 bits.
                flow.put("inputifindex", 0 == inputValue ? UNKNOWN_VALUE
                        : -1 == inputValue ? "internal" : Long.toString(unsignedInt(inputValue)));
                break;
            case 1:
                flow.put("inputifindex", DISCARD_VALUE);
                flow.put("inputdiscardreason", reasonName(inputValue));
                break;
            case 2:
                flow.put("inputifindex", MULTIPLE_VALUE);
                flow.put("inputifcount", Long.valueOf(unsignedInt(inputValue)));
                break;
        }
        switch (outputFormat) {
            case 0:
                flow.put("outputifindex", 0 == outputValue ? UNKNOWN_VALUE
                        : -1 == outputValue ? "internal" : Long.toString(unsignedInt(outputValue)));
                break;
            case 1:
                flow.put("outputifindex", DISCARD_VALUE);
                flow.put("outputdiscardreason", reasonName(outputValue));
                break;
            case 2:
                flow.put("outputifindex", MULTIPLE_VALUE);
                flow.put("outputifcount", Long.valueOf(unsignedInt(outputValue)));
                break;
        }
        if (sourceType == 0 && sourceIndex != 0) {
            if (inputFormat == 0 && outputFormat == 0 && inputValue == outputValue) {
                if (sourceIndex == inputValue) {
                    String direction = pathState.direction(time);
                    if ("ingress".equals(direction) || "egress".equals(direction)) {
                        flow.put("direction", direction);
                    }
                }
            } else {
                if (inputFormat == 0 && sourceIndex == inputValue) {
                    pathState.setLastIngressTime(time);
                    flow.put("direction", "ingress");
                } else if (outputFormat == 0 && sourceIndex == outputValue) {
                    pathState.setLastEgressTime(time);
                    flow.put("direction", "egress");
                }
            }
        }

        decodeFlowRecords(buf, flow, agent);

        if (sequenceOK) {
            flow.flush();
        }
    }

    /**
     * The header protocol code picks how the raw bytes are parsed. Unlisted codes are passed on as
     * UNKNOWN rather than rejected.
     */
    private static void decodeSampledHeader(ByteBuffer buf, FlowKeyStore flow, int sFlowVersion) throws Exception {
        int packetProtocolCode = buf.getInt();
        int totalLength = buf.getInt();
        // Only v5 has the stripped-bytes field. In v2/v4 the length is followed straight by the
        // header length.
        if (sFlowVersion == 5) {
            int stripped = buf.getInt();
            flow.put("stripped", stripped);
        }
        // The sampled header sets bytes and frames first, so a later IPv4 or IPv6 record in the
        // same sample will not overwrite them.
        flow.put("bytes", Integer.valueOf(totalLength));
        flow.put("frames", ONE);
        int len = buf.getInt();
        // The limit is narrowed to the header bytes so the packet decoder cannot read into the
        // next record. The old limit is restored afterwards.
        int limit = buf.limit();
        int position = buf.position();
        buf.limit(buf.position() + len);
        HeaderType headerType = switch (packetProtocolCode) {
            case 1 -> HeaderType.ETHERNET;
            case 7 -> HeaderType.PPP;
            case 11 -> HeaderType.IPv4;
            case 12 -> HeaderType.IPv6;
            case 15 -> HeaderType.IEEE80211MAC;
            case 13 -> HeaderType.MPLS;
            case 18 -> HeaderType.IBLR;
            default -> HeaderType.UNKNOWN;
        };
        PacketDecoder packetDecoder = new PacketDecoder(buf, flow, headerType);
        packetDecoder.decodeHeaders();
        buf.limit(limit);
        // The position is moved from the saved start by the header length plus its padding,
        // however far the packet decoder read. For example, len 3 skips 3 bytes plus the value
        // paddingLength returns for 3.
        int skip = len + paddingLength(len);
        buf.position(position + skip);
    }

    /**
     * The body is the frame length, source MAC, destination MAC and a 32-bit type. Destination
     * address class flags are derived from the destination MAC only.
     */
    private static void decodeEthernetFrame(ByteBuffer buf, FlowKeyStore flow) {
        flow.put("bytes", Integer.valueOf(buf.getInt()));
        flow.put("frames", ONE);
        flow.put("macsource", readSampleHeader(buf));
        MacAddress dest = readSampleHeader(buf);
        flow.put("macdestination", dest);
        flow.put("isbroadcast", Boolean.valueOf(dest.isBroadcast()));
        flow.put("ismulticast", Boolean.valueOf(dest.isMulticast()));
        flow.put("isunicast", Boolean.valueOf(dest.isUnicast()));
        flow.put("ethernetprotocol", Long.valueOf(unsignedInt(buf.getInt())));
    }

    /**
     * Fields are read in wire order whatever the protocol. Ports and flags are reported only for
     * TCP (6) and UDP (17), and ignored otherwise.
     */
    private static void decodeIpv4(ByteBuffer buf, FlowKeyStore flow) {
        int totalLength = buf.getInt();
        // A null check on bytes is what keeps an earlier sampled header's frame length in place.
        if (flow.get("bytes") == null) {
            // only update bytes and frames if not already included (for example sampled header)
            flow.put("bytes", Integer.valueOf(totalLength));
            flow.put("frames", ONE);
        }
        int protocol = buf.getInt();
        IpV4Address src = new IpV4Address(buf);
        IpV4Address dst = new IpV4Address(buf);
        int srcPort = buf.getInt();
        int dstPort = buf.getInt();
        int tcpFlags = buf.getInt();
        int tos = buf.getInt();
        // DSCP is the upper six bits of the TOS byte and ECN the lower two. For example, tos 0xB8
        // (184) gives dscp 46 ("ef(46)") and ecn "00" in binary form.
        int dscp = 0x3F & (tos >>> 2);
        int ecn = 0x03 & tos;
        flow.put("iptos", formatBinary(tos, 8));
        flow.put("ipecn", formatBinary(ecn, 2));
        flow.put("ipdscp", Integer.valueOf(dscp));
        flow.put("ipdscpname", dscpName(dscp));
        flow.put("ipsource", src);
        flow.put("ipdestination", dst);
        switch (protocol) {
            case 6:
                flow.put("tcpsourceport", Integer.valueOf(srcPort));
                flow.put("tcpdestinationport", Integer.valueOf(dstPort));
                // Only the low nine bits are kept as TCP flags and rendered as a 9-digit binary
                // string.
                flow.put("tcpflags", formatBinary(tcpFlags & 0x1ff, 9));
                break;
            case 17:
                flow.put("udpsourceport", Integer.valueOf(srcPort));
                flow.put("udpdestinationport", Integer.valueOf(dstPort));
                break;
        }
    }

    /**
     * Reads all fields in wire order, including the unused priority word, so the buffer ends at
     * the record end. Ports and flags are kept only for TCP and UDP.
     */
    private static void decodeIpv6(ByteBuffer buf, FlowKeyStore flow) {
        int totalLength = buf.getInt();
        if (flow.get("bytes") == null) {
            // only update bytes and frames if not already included (for example sampled header)
            flow.put("bytes", Integer.valueOf(totalLength));
            flow.put("frames", ONE);
        }
        int protocol = buf.getInt();
        Ipv6Address src = new Ipv6Address(buf);
        Ipv6Address dst = new Ipv6Address(buf);
        int srcPort = buf.getInt();
        int dstPort = buf.getInt();
        int tcpFlags = buf.getInt();
        // priority field is read but not used
        buf.getInt();
        flow.put("ip6source", src);
        flow.put("ip6destination", dst);
        switch (protocol) {
            case 6:
                flow.put("tcpsourceport", Integer.valueOf(srcPort));
                flow.put("tcpdestinationport", Integer.valueOf(dstPort));
                flow.put("tcpflags", formatBinary(tcpFlags & 0x1ff, 9));
                break;
            case 17:
                flow.put("udpsourceport", Integer.valueOf(srcPort));
                flow.put("udpdestinationport", Integer.valueOf(dstPort));
                break;
        }
    }
}
