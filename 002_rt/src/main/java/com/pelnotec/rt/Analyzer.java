/*
 * Decodes sFlow version 5 flow samples from a ByteBuffer into SampleRecord key/value pairs.
 * parseFlowSample and parseExpandedFlowSample read the sample header and keep per-source sequence
 * and timing state in an Annotation stored in the CounterContext. They then label the input and
 * output interfaces, work out traffic direction, and hand the buffer to parseFlowRecords.
 * parseFlowRecords dispatches each record by its type number to a parser, then forces the position
 * to the record's declared end. Every parser reads from the buffer's current position, so each
 * must be entered exactly at the start of its structure. A record is flushed only when its
 * sequence number is accepted as new.
 */
package com.pelnotec.rt;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Holds only static state and static methods, so the maps and settings below are shared by every
 * thread that parses samples.
 */
public class Analyzer {
    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");
    /**
     * Read once at class load. Any value other than "yes" (case-insensitive) turns off the
     * remapping of source-id type 2 samples onto their ingress port's annotation, which both
     * sample parsers perform.
     */
    final static boolean dsEntityToPort = "yes".equalsIgnoreCase(Main.getProperty("sflow.dsentitytoport", "yes"));
    /**
     * Concurrent maps are sized up front (500 entries here, 100 for the two below) with load
     * factor 0.75 and a concurrency level taken from Config, so several threads can read and write
     * them at once.
     */
    final static Map<AgentAddress,MetricStore> agents = new ConcurrentHashMap<>(500, 0.75f, Config.CONCURRENCY_LEVEL);

    final static Map<MacAddress,AgentData> cacheMap = new ConcurrentHashMap<>(100, 0.75f, Config.CONCURRENCY_LEVEL);

    final static Map<AgentAddress,AgentData> agentEntries = new ConcurrentHashMap<>(100, 0.75f, Config.CONCURRENCY_LEVEL);
    final static AtomicLong flowCounter = new AtomicLong(0);
    /**
     * Read through Main.getIntProperty with a default of 2 when the property is not given.
     */
    final static int maxOutOfOrder = Main.getIntProperty("seqno.maxoutoforder", 2, LOG);
    final static String TOPOLOGY_NAME = "TOPOLOGY";
    final static String edgeType = "EDGE";
    final static String AGG_AVG = "AVG";
    /**
     * Shared boxed 1 stored as the "frames" value by the packet-level parsers, so each sampled
     * packet counts as one frame.
     */
    final static Integer ONE = 1;
    final static String UNKNOWN_VALUE = "unknown";
    final static String MULTIPLE = "multiple";
    final static String INGRESS = "ingress";
    final static String BIDIRECTIONAL = "bidirectional";
    final static int MAX_ENTRIES2 = 100000;
    public static final String KEY_OS_NAME = "os_name";
    public static final String UUID_KEY = "uuid";
    public static final String OS_RELEASE = "os_release";
    public static final String VIR_MACHINE_TYPE = "vir_machine_type";
    public static final int DEFAULT_LIMIT = 100;

    /**
     * Reads a record count, then for each record a type and a length, and dispatches on the type.
     * end_pos is computed before the parser runs so it can be checked afterwards. A parser that
     * reads past it means the declared length was too short, and the whole sample is rejected with
     * an exception. A parser that reads less leaves trailing bytes, which are skipped by seeking
     * to end_pos. Example: a 16-byte record starting at position 100 must leave the buffer at 116;
     * at 120 it throws, at 112 it logs and seeks to 116.
     */
    static void parseFlowRecords(ByteBuffer bb, SampleRecord flowRecord, AgentAddress agentAddr) throws Exception {
        // The count comes straight from the buffer; zero or a negative value runs the loop no
        // times.
        int recordCount = bb.getInt();
        for(int flr = 0; flr < recordCount; flr++) {
            int rec_type = bb.getInt();
            int rec_len = bb.getInt();
            int end_pos = bb.position() + rec_len;
            switch(rec_type) {
                case 1:
                    // The literal 5 selects the version-5 layout in the shared parsers: the extra
                    // stripped field in parseSampledPacket and the leading address type in
                    // parseExtendedGateway.
                    parseSampledPacket(bb, flowRecord, 5);
                    break;
                case 2:
                    parseEthernetFrame(bb, flowRecord);
                    break;
                case 3:
                    parseIpv4Header(bb, flowRecord);
                    break;
                case 4:
                    parseIpv6Header(bb, flowRecord);
                    break;
                case 1001:
                    parseVlan(bb, flowRecord);
                    break;
                case 1002:
                    parseExtendedRouter(bb, flowRecord);
                    break;
                case 1003:
                    parseExtendedGateway(bb, flowRecord, 5);
                    break;
                case 1004:
                    addUserNames(bb, flowRecord, 5);
                    break;
                case 1005:
                    addUrl(bb, flowRecord, 5);
                    break;
                case 1006:
                    addExtendedMpls(bb, flowRecord);
                    break;
                case 1007:
                    addExtendedRouterNat(bb, flowRecord);
                    break;
                case 1008:
                    addMplsTunnelLsp(bb, flowRecord);
                    break;
                case 1009:
                    addMplsVcInstance(bb, flowRecord);
                    break;
                case 1010:
                    addMplsFtn(bb, flowRecord);
                    break;
                case 1011:
                    addMplsFecPrefixLength(bb, flowRecord);
                    break;
                case 1012:
                    addVlanTunnelStack(bb, flowRecord);
                    break;
                case 1013:
                    addCipherSuite(bb, flowRecord);
                    break;
                case 1014:
                    addWifiCountersV1(bb, flowRecord);
                    break;
                case 1015:
                    addWifiCountersV2(bb, flowRecord);
                    break;
                case 1016:
                    skipExtendedEntries(bb, flowRecord);
                    break;
                case 1020:
                    addNatPorts(bb, flowRecord);
                    break;
                case 1021:
                    addOutputMacs(bb, flowRecord);
                    break;
                case 1022:
                    addInputMacs(bb, flowRecord);
                    break;
                case 1023:
                    addInputIpv4(bb, flowRecord);
                    break;
                case 1024:
                    addOutputIpv4(bb, flowRecord);
                    break;
                case 1025:
                    addInputIpv6(bb, flowRecord);
                    break;
                case 1026:
                    addOutputIpv6(bb, flowRecord);
                    break;
                case 1027:
                    addOutputHeaderOffset(bb, flowRecord);
                    break;
                case 1028:
                    addInputHeaderOffset(bb, flowRecord);
                    break;
                case 1029:
                    addOutputVni(bb, flowRecord);
                    break;
                case 1030:
                    addInputVni(bb, flowRecord);
                    break;
                case 1036:
                    addQueueIndex(bb, flowRecord);
                    break;
                case 1037:
                    addAclInfo(bb, flowRecord);
                    break;
                case 1038:
                    addFunctionName(bb, flowRecord);
                    break;
                case 1039:
                    addTransitDelay(bb, flowRecord);
                    break;
                case 1040:
                    addQueueDepth(bb, flowRecord);
                    break;
                case 1041:
                    parseHwTrap(bb, flowRecord);
                    break;
                case 1042:
                    parseLinuxDropReason(bb, flowRecord);
                    break;
                case 1043:
                    parseTimestamp(bb, flowRecord);
                    break;
                case 2200:
                    parseAppOperation(bb, flowRecord);
                    break;
                case 2100:
                    parseIpv4Flow(bb, flowRecord);
                    break;
                case 2101:
                    parseIpv6Flow(bb, flowRecord);
                    break;
                case 2102:
                    parseProxyV4Header(bb, flowRecord);
                    break;
                case 2103:
                    parseProxyV6Header(bb, flowRecord);
                    break;
                case 2202:
                    parseAppFlow(bb, flowRecord);
                    break;
                case 2206:
                    parseHttpFlow(bb, flowRecord);
                    break;
                case 2207:
                    parseHttpProxy(bb, flowRecord);
                    break;
                case 2209:
                    parseTcpInfo(bb, flowRecord);
                    break;
                case 2210:
                    parseAppContext(bb, flowRecord);
                    break;
                // An unknown type is skipped whole by seeking to end_pos, so one unrecognised
                // record does not stop the rest of the sample from being parsed. The level check
                // means the argument array is built only when FINER logging is on.
                default:
                    if(LOG.isLoggable(Level.FINER)) {
                        LOG.log(Level.FINER, "unknown sFlow v5 flow record type {0} agent {1}", new Object[] { rec_type, agentAddr.toString() });
                    }
                    bb.position(end_pos);
                    break;
            }
            if(bb.position() != end_pos) {
                // An overrun can't be repaired by seeking, because the parser has already consumed
                // bytes belonging to whatever follows this record.
                if(bb.position() >= end_pos) {
                    throw new Exception("bad record length for flow " + rec_type);
                }
                if(LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "unknown data in flow record {0} agent {1}", new Object[] { rec_type, agentAddr.toString() });
                }
                bb.position(end_pos);
            }
        }
    }

    // prometheus related
    private static final boolean prometheusEnabled = "yes".equalsIgnoreCase(Main.getProperty("prometheus.type", "no"));
    public static final String COUNTER_TYPE = "counter";
    private static final String metricPrefix = Main.getProperty("prometheus.metric.prefix", "sflow_");

    private static final int noValue = -1;

    /**
     * Positional name tables: element n is the name for code n, so entries must keep their order
     * and the first entry names code 0.
     */
    private final static String[] DATA_TYPES = new String[] { "OTHER", "ASCII", "BINARY" };

    private final static String[] STATUS_NAMES = new String[] { "UNKNOWN", "OK", "ERROR", "CLIENT_ERROR", "SERVER_ERROR", "STORED", "NOT_STORED", "EXISTS", "NOT_FOUND", "DELETED" };

    private final static String[] RESULT_NAMES = new String[] { "SUCCESS", "OTHER", "TIMEOUT", "INTERNAL_ERROR", "BAD_REQUEST", "FORBIDDEN", "TOO_LARGE", "NOT_IMPLEMENTED", "NOT_FOUND", "UNAVAILABLE", "UNAUTHORIZED" };

    private final static String[] HTTP_METHODS = new String[] { "OTHER", "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE", "CONNECT" };

    private final static String[] duplexModes = new String[] { "unknown", "full-duplex", "half-duplex", "in", "out", };

    private final static String[] ARCH_NAMES = new String[] { "unknown", "other", "x86", "x86_64", "ia64", "sparc", "alpha", "powerpc", "m68k", "mips", "arm", "hppa", "s390", };
    private final static String[] OS_NAMES = new String[] { "unknown", "other", "linux", "windows", "darwin", "hpux", "aix", "dragonfly", "freebsd", "netbsd", "openbsd", "osf", "solaris", "java", };

    // a name followed by two 25-character ids, separated by dots
    private static final Pattern UID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid1>[^\\.]{25})\\.(?<uid2>[^\\.]{25})$");

    private static final String[] vmStates = new String[] { "nostate", "running", "blocked", "paused", "shutdown", "shutoff", "crashed", "pmsuspended" };

    /**
     * Parses the compact flow sample layout, where the source id and each interface id pack a
     * two-bit format above a 30-bit value in one 32-bit word. sampleStart is captured before any
     * read so readHeader gets the sample's starting offset. A rejected sequence number resets the
     * annotation and suppresses the final flush. The records are still parsed, so the buffer
     * advances past them either way.
     */
    private static void parseFlowSample(ByteBuffer bb, long now, AgentAddress agentAddr, MetricStore agentData, int groupId, CounterContext counterContext) throws Exception {
        int sampleStart = bb.position();

        boolean newSeqNo = true;
        int seqNo = bb.getInt();
        int sourceIdRaw = bb.getInt();
        // sourceIdTypeOf and sourceIdIndexOf split the packed word; formatIdPair builds the string
        // key under which the Annotation is kept in counterContext.annotations.
        int sourceIdType = sourceIdTypeOf(sourceIdRaw);
        int sourceIdIndex = sourceIdIndexOf(sourceIdRaw);
        String sourceIdString = formatIdPair(sourceIdType, sourceIdIndex);
        int sampleCount = bb.getInt();
        int samplePool = bb.getInt();
        int sampleDrops = bb.getInt();
        Annotation annotation = counterContext.annotations.get(sourceIdString);
        // The first sample from a source seeds its Annotation with the current counters and keeps
        // newSeqNo true, so it is always emitted.
        if(annotation == null) {
            annotation = new Annotation(now, seqNo, samplePool, sampleCount, sampleDrops);
            counterContext.annotations.put(sourceIdString, annotation);
        } else {
            // matchesSeqNo decides whether this sample continues the sequence. update folds the
            // counters in when it does; reset restarts from them when it does not.
            newSeqNo = annotation.matchesSeqNo(seqNo);
            if(newSeqNo) {
                annotation.update(samplePool, sampleCount, sampleDrops);
            } else {
                annotation.reset(samplePool, sampleCount, sampleDrops);
            }
        }
        // lastSeen is stamped whether or not the sequence number was accepted.
        annotation.lastSeen = now;
        SampleRecord flowRecord = new SampleRecord(now, agentAddr, agentData, groupId, counterContext, false);
        // false selects the compact header layout; parseExpandedFlowSample passes true here.
        flowRecord.readHeader(bb, sampleStart, false, groupId);
        // the top two bits hold the interface format, the rest the index or count
        int ingressId = bb.getInt();
        // Unsigned shift then mask: for example 0x80000005 gives format 2 and index 5.
        int ingressFormat = ingressId >>> 30 & 0x3;
        int ingressIndex = ingressId & 0x3FFFFFFF;
        switch(ingressFormat) {
            case 0:
                // In format 0, the largest 30-bit index (0x3FFFFFFF, written here as 1073741823)
                // is labelled internal and 0 is labelled unknown. Any other index is written as a
                // decimal string.
                flowRecord.put("inputifindex", (1073741823 == ingressIndex) ? "internal" : ((0 == ingressIndex) ? "unknown" : (Object) Long.toString(toUnsignedInt(ingressIndex))));
                break;
            case 1:
                flowRecord.put("inputifindex", (Object) "discard");
                // Format 1 carries a drop reason code in the index bits, which dropReasonName
                // turns into a name.
                flowRecord.put("inputdiscardreason", (Object) dropReasonName(ingressIndex));
                break;
            case 2:
                flowRecord.put("inputifindex", (Object) "multiple");
                // Format 2 carries the number of interfaces in the index bits instead of an index.
                flowRecord.put("inputifcount", (Object) Long.toString(toUnsignedInt(ingressIndex)));
                break;
            // Format 3 adds no interface fields to the record.
            default:
                break;
        }
        int egressId = bb.getInt();
        int egressFormat = egressId >>> 30 & 0x3;
        int egressIndex = egressId & 0x3FFFFFFF;
        switch(egressFormat) {
            case 0:
                flowRecord.put("outputifindex", (1073741823 == egressIndex) ? "internal" : ((0 == egressIndex) ? "unknown" : (Object) Long.toString(toUnsignedInt(egressIndex))));
                break;
            case 1:
                flowRecord.put("outputifindex", (Object) "discard");
                flowRecord.put("outputdiscardreason", (Object) dropReasonName(egressIndex));
                break;
            case 2:
                flowRecord.put("outputifindex", (Object) "multiple");
                flowRecord.put("outputifcount", Long.valueOf(toUnsignedInt(egressIndex)));
                break;
            default:
                break;
        }
        // With the setting on, a type 2 sample is re-attributed to a type-0 source keyed by the
        // masked ingress index, so direction is worked out against that port. An existing port
        // annotation copies the scanned annotation's last-seen time and its sequence, sample and
        // drop counts. A new port annotation starts from zeros.
        if(dsEntityToPort && sourceIdType == 2) {
            Annotation scannedAnnotation = annotation;
            sourceIdType = 0;
            sourceIdIndex = ingressIndex;
            sourceIdString = formatIdPair(0, ingressIndex);
            annotation = counterContext.annotations.get(sourceIdString);
            if(annotation == null) {
                annotation = new Annotation(now, 0, 0, 0, 0);
                counterContext.annotations.put(sourceIdString, annotation);
            } else {
                annotation.lastSeen = scannedAnnotation.lastSeen;
                annotation.seqNo = scannedAnnotation.seqNo;
                annotation.sampleCount = scannedAnnotation.sampleCount;
                annotation.dropCount = scannedAnnotation.dropCount;
            }
        }
        // Must run after the remapping above so the record carries the key that was finally
        // chosen.
        flowRecord.setAnnotation(annotation, sourceIdString);
        // Direction is set only for a type-0 source with a non-zero index. When input and output
        // are the same port, the sample alone can't tell direction, so directionOf decides from
        // past timestamps, and only ingress or egress results are stored. Otherwise the side that
        // matches the source index wins and its time is stamped for later directionOf calls. For
        // example, source 7 with input 7 and output 9 gives ingress.
        if(sourceIdType == 0 && sourceIdIndex != 0) {
            if(ingressFormat == 0 && egressFormat == 0 && ingressIndex == egressIndex) {
                if(sourceIdIndex == ingressIndex) {
                    String direction = annotation.directionOf(now);
                    if(INGRESS.equals(direction) || "egress".equals(direction)) {
                        flowRecord.put("direction", (Object) direction);
                    }
                }
            } else if(ingressFormat == 0 && sourceIdIndex == ingressIndex) {
                annotation.ingressTime = now;
                flowRecord.put("direction", (Object) INGRESS);
            } else if(egressFormat == 0 && sourceIdIndex == egressIndex) {
                annotation.egressTime = now;
                flowRecord.put("direction", (Object) "egress");
            } else if("internal".equals(flowRecord.get("inputifindex"))) {
                flowRecord.put("direction", (Object) "egress");
            } else if("internal".equals(flowRecord.get("outputifindex"))) {
                flowRecord.put("direction", (Object) INGRESS);
            }
        }
        // Records are parsed even for rejected samples, so that the buffer ends past this sample.
        parseFlowRecords(bb, flowRecord, agentAddr);
        // Only samples whose sequence number was accepted are emitted.
        if(newSeqNo) {
            flowRecord.flush();
        }
    }

    /**
     * Parses the expanded flow sample layout, in which the source id type and index, and each
     * interface format and index, are separate 32-bit words rather than packed. The steps
     * otherwise follow parseFlowSample: annotation tracking, optional remapping, direction,
     * records, then a flush only for a new sequence number. When neither interface index matches
     * the source, no direction is derived from an internal interface here.
     */
    private static void parseExpandedFlowSample(ByteBuffer bb, long now, AgentAddress agentAddr, MetricStore agentData, int groupId, CounterContext counterContext) throws Exception {
        int sampleStart = bb.position();

        boolean newSeqNo = true;
        int seqNo = bb.getInt();
        int sourceIdType = bb.getInt();
        int sourceIdIndex = bb.getInt();
        String sourceIdString = formatIdPair(sourceIdType, sourceIdIndex);
        int sampleCount = bb.getInt();
        int samplePool = bb.getInt();
        int sampleDrops = bb.getInt();
        Annotation annotation = counterContext.annotations.get(sourceIdString);
        if(annotation == null) {
            annotation = new Annotation(now, seqNo, samplePool, sampleCount, sampleDrops);
            counterContext.annotations.put(sourceIdString, annotation);
        } else {
            newSeqNo = annotation.matchesSeqNo(seqNo);
            if(newSeqNo) {
                annotation.update(samplePool, sampleCount, sampleDrops);
            } else {
                annotation.reset(samplePool, sampleCount, sampleDrops);
            }
        }
        annotation.lastSeen = now;

        SampleRecord flowRecord = new SampleRecord(now, agentAddr, agentData, groupId, counterContext, false);
        flowRecord.readHeader(bb, sampleStart, true, groupId);
        int ingressFormat = bb.getInt();
        int ingressIndex = bb.getInt();
        switch(ingressFormat) {
            case 0:
                // Here internal is the full-word value -1, because the index occupies a whole
                // 32-bit word rather than 30 bits.
                flowRecord.put("inputifindex", (-1 == ingressIndex) ? "internal" : ((0 == ingressIndex) ? "unknown" : (Object) Long.toString(toUnsignedInt(ingressIndex))));
                break;
            case 1:
                flowRecord.put("inputifindex", (Object) "discard");
                flowRecord.put("inputdiscardreason", (Object) dropReasonName(ingressIndex));
                break;
            case 2:
                flowRecord.put("inputifindex", (Object) "multiple");
                flowRecord.put("inputifcount", Long.valueOf(toUnsignedInt(ingressIndex)));
                break;
            default:
                break;
        }
        int egressFormat = bb.getInt();
        int egressIndex = bb.getInt();
        switch(egressFormat) {
            case 0:
                flowRecord.put("outputifindex", (-1 == egressIndex) ? "internal" : ((0 == egressIndex) ? "unknown" : (Object) Long.toString(toUnsignedInt(egressIndex))));
                break;
            case 1:
                flowRecord.put("outputifindex", (Object) "discard");
                flowRecord.put("outputdiscardreason", (Object) dropReasonName(egressIndex));
                break;
            case 2:
                flowRecord.put("outputifindex", (Object) "multiple");
                flowRecord.put("outputifcount", Long.valueOf(toUnsignedInt(egressIndex)));
                break;
            default:
                break;
        }
        // Same re-attribution as in parseFlowSample, except that ingressIndex is the whole 32-bit
        // word rather than a masked 30-bit value.
        if(dsEntityToPort && sourceIdType == 2) {
            Annotation scannedAnnotation = annotation;
            sourceIdType = 0;
            sourceIdIndex = ingressIndex;
            sourceIdString = formatIdPair(0, ingressIndex);
            annotation = counterContext.annotations.get(sourceIdString);
            if(annotation == null) {
                annotation = new Annotation(now, 0, 0, 0, 0);
                counterContext.annotations.put(sourceIdString, annotation);
            } else {
                annotation.lastSeen = scannedAnnotation.lastSeen;
                annotation.seqNo = scannedAnnotation.seqNo;
                annotation.sampleCount = scannedAnnotation.sampleCount;
                annotation.dropCount = scannedAnnotation.dropCount;
            }
        }
        flowRecord.setAnnotation(annotation, sourceIdString);
        if(sourceIdType == 0 && sourceIdIndex != 0) {

            if(ingressFormat == 0 && egressFormat == 0 && ingressIndex == egressIndex) {
                if(sourceIdIndex == ingressIndex) {
                    String direction = annotation.directionOf(now);
                    if(INGRESS.equals(direction) || "egress".equals(direction)) {
                        flowRecord.put("direction", (Object) direction);
                    }
                }
            } else if(ingressFormat == 0 && sourceIdIndex == ingressIndex) {
                annotation.ingressTime = now;
                flowRecord.put("direction", (Object) INGRESS);
            } else if(egressFormat == 0 && sourceIdIndex == egressIndex) {
                annotation.egressTime = now;
                flowRecord.put("direction", (Object) "egress");
            }
        }
        parseFlowRecords(bb, flowRecord, agentAddr);
        if(newSeqNo) {
            flowRecord.flush();
        }
    }

    /**
     * Reads a raw packet header record; version 5 adds a stripped field before the header length.
     * The limit is narrowed to the header so PacketDecoder can't read past it. Afterwards the
     * position is set explicitly to the end of the header plus paddingBytes(headerLength),
     * regardless of how much the decoder consumed.
     */
    private static void parseSampledPacket(ByteBuffer bb, SampleRecord flowRecord, int version) throws Exception {
        int headerProtocol = bb.getInt();
        int frameLength = bb.getInt();
        if(version == 5) {
            flowRecord.put("stripped", Integer.valueOf(bb.getInt()));
        }
        // bytes holds the frame length rather than headerLength, so totals reflect whole packet
        // sizes and not just the captured part.
        flowRecord.put("bytes", Integer.valueOf(frameLength));
        flowRecord.put("frames", ONE);
        int headerLength = bb.getInt();
        int oldLimit = bb.limit();
        int startOfHeader = bb.position();
        bb.limit(bb.position() + headerLength);
        (new PacketDecoder(bb, flowRecord, PacketDecoder.protocolOf(headerProtocol))).decode();
        // The old limit must be restored before seeking, because with non-zero padding the target
        // position lies beyond the narrowed limit and position() would reject it.
        bb.limit(oldLimit);
        bb.position(startOfHeader + headerLength + paddingBytes(headerLength));
    }

    /**
     * Reads the frame length, the source and destination MAC addresses and a type word. The
     * broadcast, multicast and unicast flags are all taken from the destination address.
     */
    private static void parseEthernetFrame(ByteBuffer bb, SampleRecord flowRecord) {
        flowRecord.put("bytes", Integer.valueOf(bb.getInt()));
        flowRecord.put("frames", ONE);
        flowRecord.put("macsource", readMacAddress(bb));
        MacAddress macDestination = readMacAddress(bb);
        flowRecord.put("macdestination", macDestination);
        flowRecord.put("isbroadcast", Boolean.valueOf(macDestination.isBroadcast()));
        flowRecord.put("ismulticast", Boolean.valueOf(macDestination.isMulticast()));
        flowRecord.put("isunicast", Boolean.valueOf(macDestination.isUnicast()));
        // Read as unsigned, so a value with the top bit set stays positive.
        flowRecord.put("ethernetprotocol", Long.valueOf(toUnsignedInt(bb.getInt())));
    }

    /**
     * Sets bytes and frames only when an earlier record in the same sample, such as a sampled
     * header, has not already set them, so one packet is not counted twice. Ports are stored only
     * for protocol 6 (TCP) and 17 (UDP); for other protocols they are read and dropped.
     */
    private static void parseIpv4Header(ByteBuffer bb, SampleRecord flowRecord) {
        int frameLength = bb.getInt();
        if(flowRecord.get("bytes") == null) {
            flowRecord.put("bytes", Integer.valueOf(frameLength));
            flowRecord.put("frames", ONE);
        }
        int protocol = bb.getInt();
        Ipv4Address sourceAddress = new Ipv4Address(bb);
        Ipv4Address destinationAddress = new Ipv4Address(bb);
        int sourcePort = bb.getInt();
        int destPort = bb.getInt();
        int tcpFlags = bb.getInt();
        int tosRaw = bb.getInt();
        // DSCP is the top six bits of the eight-bit TOS value and ECN is the low two. For example,
        // tosRaw 0xB8 gives DSCP 46 and ECN 0.
        int dscp = tosRaw >>> 2 & 0x3F;
        int ecn = tosRaw & 0x3;
        flowRecord.put("iptos", (Object) toBinaryBits(tosRaw, 8));
        flowRecord.put("ipecn", (Object) toBinaryBits(ecn, 2));
        flowRecord.put("ipdscp", Integer.valueOf(dscp));
        flowRecord.put("ipdscpname", (Object) dscpName(dscp));
        flowRecord.put("ipsource", sourceAddress);
        flowRecord.put("ipdestination", destinationAddress);
        switch(protocol) {
            case 6:
                flowRecord.put("tcpsourceport", Integer.valueOf(sourcePort));
                flowRecord.put("tcpdestinationport", Integer.valueOf(destPort));
                // Flags are masked to nine bits before being rendered as a nine-character bit
                // string.
                flowRecord.put("tcpflags", (Object) toBinaryBits(tcpFlags & 0x1FF, 9));
                break;
            case 17:
                flowRecord.put("udpsourceport", Integer.valueOf(sourcePort));
                flowRecord.put("udpdestinationport", Integer.valueOf(destPort));
                break;
            default:
                break;
        }
    }

    /**
     * Same layout and byte-counting rule as the IPv4 record, with 16-byte addresses. No TOS-style
     * fields are stored for IPv6.
     */
    private static void parseIpv6Header(ByteBuffer bb, SampleRecord flowRecord) {
        int frameLength = bb.getInt();
        if(flowRecord.get("bytes") == null) {
            flowRecord.put("bytes", Integer.valueOf(frameLength));
            flowRecord.put("frames", ONE);
        }
        int protocol = bb.getInt();
        Ipv6Address sourceAddress = new Ipv6Address(bb);
        Ipv6Address destinationAddress = new Ipv6Address(bb);
        int sourcePort = bb.getInt();
        int destPort = bb.getInt();
        int tcpFlags = bb.getInt();
        // Read only to advance the buffer, which leaves it at the record's end as parseFlowRecords
        // expects.
        bb.getInt();
        flowRecord.put("ip6source", sourceAddress);
        flowRecord.put("ip6destination", destinationAddress);
        switch(protocol) {
            case 6:
                flowRecord.put("tcpsourceport", Integer.valueOf(sourcePort));
                flowRecord.put("tcpdestinationport", Integer.valueOf(destPort));
                flowRecord.put("tcpflags", (Object) toBinaryBits(tcpFlags & 0x1FF, 9));
                break;
            case 17:
                flowRecord.put("udpsourceport", Integer.valueOf(sourcePort));
                flowRecord.put("udpdestinationport", Integer.valueOf(destPort));
                break;
            default:
                break;
        }
    }

    /**
     * Each value is stored only if it fits its field: VLAN ids 0 to 4095 and priorities 0 to 7.
     * For example, a source VLAN of 5000 is dropped while the other three values are still kept.
     */
    private static void parseVlan(ByteBuffer bb, SampleRecord flowRecord) {
        int vlanSource = bb.getInt();
        int prioritySource = bb.getInt();
        int vlanDestination = bb.getInt();
        int priorityDestination = bb.getInt();
        if(vlanSource >= 0 && vlanSource <= 4095) {
            flowRecord.put("vlansource", Integer.valueOf(vlanSource));
        }
        if(prioritySource >= 0 && prioritySource <= 7) {
            flowRecord.put("prioritysource", Integer.valueOf(prioritySource));
        }
        if(vlanDestination >= 0 && vlanDestination <= 4095) {
            flowRecord.put("vlandestination", Integer.valueOf(vlanDestination));
        }
        if(priorityDestination >= 0 && priorityDestination <= 7) {
            flowRecord.put("prioritydestination", Integer.valueOf(priorityDestination));
        }
    }

    /**
     * Address type 0 has no address bytes, 1 is a 4-byte IPv4 next hop and 2 is a 16-byte IPv6
     * next hop. Any other type throws, because the position of the mask fields that follow can't
     * be known, and the sample is abandoned.
     */
    private static void parseExtendedRouter(ByteBuffer bb, SampleRecord flowRecord) throws Exception {
        int addressType = bb.getInt();
        switch(addressType) {
            case 0:
                break;
            case 1:
                flowRecord.put("ipnexthoprouter", new Ipv4Address(bb));
                break;
            case 2:
                flowRecord.put("ip6nexthoprouter", new Ipv6Address(bb));
                break;
            default:
                throw new Exception("extended_router, illegal address type=" + addressType);
        }
        flowRecord.put("ipsourcemaskbits", Integer.valueOf(bb.getInt()));
        flowRecord.put("ipdestinationmaskbits", Integer.valueOf(bb.getInt()));
    }

    /**
     * Decodes the gateway record in one of two layouts chosen by version. Version 5 starts with a
     * typed next-hop address, gives the destination AS path as typed segments, then communities
     * and local preference. Version 2 has no address and a flat AS list. The call in
     * parseFlowRecords passes 5.
     */
    private static void parseExtendedGateway(ByteBuffer bb, SampleRecord flowRecord, int version) throws Exception {
        if(version == 5) {
            int addressType = bb.getInt();
            switch(addressType) {
                case 0:
                    break;
                case 1:
                    flowRecord.put("bgpnexthop", new Ipv4Address(bb));
                    break;
                case 2:
                    flowRecord.put("bgpnexthop6", new Ipv6Address(bb));
                    break;
                default:
                    throw new Exception("extended_gateway, illegal address type=" + addressType);
            }
        }
        // Three AS numbers read in order as unsigned 32-bit values: router AS, source AS, source
        // peer AS.
        flowRecord.put("bgpas", Long.valueOf(toUnsignedInt(bb.getInt())));
        flowRecord.put("bgpsourceas", Long.valueOf(toUnsignedInt(bb.getInt())));
        flowRecord.put("bgpsourcepeeras", Long.valueOf(toUnsignedInt(bb.getInt())));
        if(version == 2) {
            // In version 2 the first AS in the list is the destination peer AS and the last is the
            // destination AS, and the path joins them all with '-'. For example, 100, 200, 300
            // gives peer 100, destination 300 and path 100-200-300.
            int communities = bb.getInt();
            if(communities > 0) {
                StringBuilder sb = new StringBuilder();
                String peerAs = null;
                String nextAs = null;
                for(int ii = 0; ii < communities; ii++) {
                    nextAs = Long.toString(toUnsignedInt(bb.getInt()));
                    if(ii == 0) {
                        peerAs = nextAs;
                    } else {
                        sb.append('-');
                    }
                    sb.append(nextAs);
                }
                if(peerAs != null) {
                    flowRecord.put("bgpdestinationpeeras", (Object) peerAs);
                }
                if(nextAs != null) {
                    flowRecord.put("bgpdestinationas", (Object) nextAs);
                }
                flowRecord.put("bgpdestinationaspath", (Object) sb.toString());
            }
        } else {
            // Segments and their members are joined with '-', and a type-1 segment is wrapped in
            // parentheses. The peer AS is taken only from the first member of the first segment,
            // and only when that segment is type 2. For example, segments type 2 [100, 200] and
            // type 1 [300, 400] give the path 100-200-(300-400) and peer 100.
            int pathSegmentCount = bb.getInt();
            if(pathSegmentCount > 0) {
                StringBuilder sb = new StringBuilder();
                int pathType = 0;
                int pathLength = 0;
                String nextAs = null;
                String peerAs = null;
                String tailAs = null;
                for(int ii = 0; ii < pathSegmentCount; ii++) {
                    pathType = bb.getInt();
                    pathLength = bb.getInt();
                    if(ii > 0) {
                        sb.append('-');
                    }
                    if(pathType == 1) {
                        sb.append('(');
                    }
                    for(int jj = 0; jj < pathLength; jj++) {
                        nextAs = Long.toString(toUnsignedInt(bb.getInt()));
                        if(jj > 0) {
                            sb.append('-');
                        }
                        sb.append(nextAs);
                        if(pathType == 2 && ii == 0 && jj == 0) {
                            peerAs = nextAs;
                        }
                    }
                    if(pathType == 1) {
                        sb.append(')');
                    }
                }
                // pathType, pathLength and nextAs still hold the last segment's values here, so a
                // destination AS is set only when the final segment is type 2 and non-empty; the
                // example above yields none.
                if(pathType == 2 && pathLength > 0) {
                    tailAs = nextAs;
                }
                if(peerAs != null) {
                    flowRecord.put("bgpdestinationpeeras", (Object) peerAs);
                }
                if(tailAs != null) {
                    flowRecord.put("bgpdestinationas", (Object) tailAs);
                }
                flowRecord.put("bgpdestinationaspath", (Object) sb.toString());
            }
            // Each community is two unsigned 16-bit halves written as high:low, and several are
            // joined with '-'. For example, the shorts 65000 and 100 give 65000:100, even though
            // 65000 reads as negative through getShort.
            int communities = bb.getInt();
            if(communities > 0) {
                StringBuilder sb = new StringBuilder();
                for(int ii = 0; ii < communities; ii++) {
                    if(ii > 0) {
                        sb.append('-');
                    }
                    sb.append(Integer.toString(toUnsignedShort(bb.getShort())));
                    sb.append(':');
                    sb.append(Integer.toString(toUnsignedShort(bb.getShort())));
                }
                flowRecord.put("bgpcommunities", (Object) sb.toString());
            }
            // Local preference exists only in the version-5 layout and comes after the
            // communities.
            flowRecord.put("bgplocalpref", Long.valueOf(toUnsignedInt(bb.getInt())));
        }
    }

}
