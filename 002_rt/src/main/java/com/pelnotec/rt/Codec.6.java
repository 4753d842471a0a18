/*
 * Decodes sFlow sample bodies from a ByteBuffer and names the numeric codes they carry. Each
 * decode method reads its fields in wire order, so the buffer must be positioned at the start of
 * the sample body, and it is left past everything that was read. Per-source sequence and sampling
 * state is held in Annotation or SampleContext objects. These live in maps on the DataFormat
 * passed in, keyed by a formatted source id or a datasource name. Flow and rtflow samples share
 * the flowAnnotations map. Discard and flow samples are recorded only when their Annotation
 * reports a new highest sequence number, while rtflow samples are always recorded and rtmetric
 * values go to a SampleContext instead of a SampleRecord.
 */
package com.pelnotec.rt;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * sFlow sample decoding.
 */
public class Codec {
    /**
     * Logger shared by every method here; FINE messages report lengths that are oversized but
     * still accepted, and it is also handed to Main.getIntProperty when maxOutOfOrder is read.
     */
    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");

    /**
     * Per-agent field tables keyed by agent IP address, sized up front for 500 entries with a 0.75
     * load factor and the concurrency level from Limits, so several threads can read and write it
     * without outside locking.
     */
    static final Map<IpAddress, FieldTable> agentFieldTables = new ConcurrentHashMap<>(500, 0.75f,
            Limits.CONCURRENCY_LEVEL);

    /**
     * Agent data keyed by MAC address, initially sized for 100 entries, with the same concurrency
     * settings as the other static maps.
     */
    static final Map<MacAddress, AgentData> cacheMap = new ConcurrentHashMap<>(100, 0.75f, Limits.CONCURRENCY_LEVEL);

    /**
     * Agent data keyed by agent IP address, with the same sizing and concurrency settings as
     * cacheMap.
     */
    static final Map<IpAddress, AgentData> agentEntries = new ConcurrentHashMap<>(100, 0.75f,
            Limits.CONCURRENCY_LEVEL);
    
    /**
     * Read once when the class loads, from the seqno.maxoutoforder property with 2 passed as the
     * default, so a property changed later does not affect this value.
     */
    static final int maxOutOfOrder = Main.getIntProperty("seqno.maxoutoforder", 2, LOG);

    static final String TOPOLOGY_NAME = "TOPOLOGY";
    static final String AGG_AVG = "AVG";
    /**
     * Shared boxed 1 that decodeRtFlow stores under requests, so that each rtflow sample counts as
     * one request.
     */
    static final Integer ONE = 1;

    static final int MAX_ENTRIES2 = 100000;

    public static final String UUID_KEY = "uuid";
    public static final String VIR_MACHINE_TYPE = "vir_machine_type";
    public static final String COUNTER_TYPE = "counter";

   /**
    * Metric-name prefix read once from prometheus.metric.prefix, with sflow_ passed as the
    * default.
    */
   private static final String metricPrefix = Main.getProperty("prometheus.metric.prefix", "sflow_");

    private static final String[] DATA_TYPES = new String[]{"OTHER", "ASCII", "BINARY"};

    private static final String[] STATUS_NAMES = new String[]{"UNKNOWN", "OK", "ERROR", "CLIENT_ERROR", "SERVER_ERROR",
            "STORED", "NOT_STORED", "EXISTS", "NOT_FOUND", "DELETED"};

    private static final String[] duplexModes = new String[]{"unknown", "full-duplex", "half-duplex", "in", "out"};

    private static final String[] vmStates = new String[]{"nostate", "running", "blocked", "paused", "shutdown",
            "shutoff", "crashed", "pmsuspended"};

    private static final int noValue = -1;

    /**
     * Maps a numeric discard reason to a lowercase name. Codes 0 to 15 and 256 to 372 have fixed
     * names, and any other code yields unknown_code_ followed by the decimal code, so 400 becomes
     * unknown_code_400 and -1 becomes unknown_code_-1. The result is never null.
     */
    static String dropReasonName(int dropCode) {
        String dropReason;
        switch (dropCode) {
            case 0:
                dropReason = "net_unreachable";
                break;
            case 1:
                dropReason = "host_unreachable";
                break;
            case 2:
                dropReason = "protocol_unreachable";
                break;
            case 3:
                dropReason = "port_unreachable";
                break;
            case 4:
                dropReason = "frag_needed";
                break;
            case 5:
                dropReason = "src_route_failed";
                break;
            case 6:
                dropReason = "dst_net_unknown";
                break;
            case 7:
                dropReason = "dst_host_unknown";
                break;
            case 8:
                dropReason = "src_host_isolated";
                break;
            case 9:
                dropReason = "dst_net_prohibited";
                break;
            case 10:
                dropReason = "dst_host_prohibited";
                break;
            case 11:
                dropReason = "dst_net_tos_unreachable";
                break;
            case 12:
                dropReason = "dst_host_tos_unreacheable";
                break;
            case 13:
                dropReason = "comm_admin_prohibited";
                break;
            case 14:
                dropReason = "host_precedence_violation";
                break;
            case 15:
                dropReason = "precedence_cutoff";
                break;

            // Codes from 256 upward form a second contiguous block; values 16 to 255 fall through
            // to the default branch.
            case 256:
                dropReason = "unknown";
                break;
            case 257:
                dropReason = "ttl_exceeded";
                break;
            case 258:
                dropReason = "acl";
                break;
            case 259:
                dropReason = "no_buffer_space";
                break;
            case 260:
                dropReason = "red";
                break;
            case 261:
                dropReason = "traffic_shaping";
                break;
            case 262:
                dropReason = "pkt_too_big";
                break;
            case 263:
                dropReason = "src_mac_is_multicast";
                break;
            case 264:
                dropReason = "vlan_tag_mismatch";
                break;
            case 265:
                dropReason = "ingress_vlan_filter";
                break;
            case 266:
                dropReason = "ingress_spanning_tree_filter";
                break;
            case 267:
                dropReason = "port_list_is_empty";
                break;
            case 268:
                dropReason = "port_loopback_filter";
                break;
            case 269:
                dropReason = "blackhole_route";
                break;
            case 270:
                dropReason = "non_ip";
                break;
            case 271:
                dropReason = "uc_dip_over_mc_dmac";
                break;
            case 272:
                dropReason = "dip_is_loopback_address";
                break;
            case 273:
                dropReason = "sip_is_mc";
                break;
            case 274:
                dropReason = "sip_is_loopback_address";
                break;
            case 275:
                dropReason = "ip_header_corrupted";
                break;
            case 276:
                dropReason = "ipv4_sip_is_limited_bc";
                break;
            case 277:
                dropReason = "ipv6_mc_dip_reserved_scope";
                break;
            case 278:
                dropReason = "ipv6_mc_dip_interface_local_scope";
                break;
            case 279:
                dropReason = "unresolved_neigh";
                break;
            case 280:
                dropReason = "mc_reverse_path_forwarding";
                break;
            case 281:
                dropReason = "non_routable_packet";
                break;
            case 282:
                dropReason = "decap_error";
                break;
            case 283:
                dropReason = "overlay_smac_is_mc";
                break;
            case 284:
                dropReason = "unknown_l2";
                break;
            case 285:
                dropReason = "unknown_l3";
                break;
            case 286:
                dropReason = "unknown_l3_exception";
                break;
            case 287:
                dropReason = "unknown_buffer";
                break;
            case 288:
                dropReason = "unknown_tunnel";
                break;
            case 289:
                dropReason = "unknown_l4";
                break;
            case 290:
                dropReason = "sip_is_unspecified";
                break;
            case 291:
                dropReason = "mlag_port_isolation";
                break;
            case 292:
                dropReason = "blackhole_arp_neigh";
                break;
            case 293:
                dropReason = "src_mac_is_dmac";
                break;
            case 294:
                dropReason = "dmac_is_reserved";
                break;
            case 295:
                dropReason = "sip_is_class_e";
                break;
            case 296:
                dropReason = "mc_dmac_mismatch";
                break;
            case 297:
                dropReason = "sip_is_dip";
                break;
            case 298:
                dropReason = "dip_is_local_network";
                break;
            case 299:
                dropReason = "dip_is_link_local";
                break;
            case 300:
                dropReason = "overlay_smac_is_dmac";
                break;
            case 301:
                dropReason = "egress_vlan_filter";
                break;
            case 302:
                dropReason = "uc_reverse_path_forwarding";
                break;
            case 303:
                dropReason = "split_horizon";
                break;
            case 304:
                dropReason = "locked_port";
                break;
            case 305:
                dropReason = "dmac_filter";
                break;
            case 306:
                dropReason = "blackhole_nexthop";
                break;
            case 307:
                dropReason = "vxlan_parsing";
                break;
            case 308:
                dropReason = "llc_snap_parsing";
                break;
            case 309:
                dropReason = "vlan_parsing";
                break;
            case 310:
                dropReason = "pppoe_ppp_parsing";
                break;
            case 311:
                dropReason = "mpls_parsing";
                break;
            case 312:
                dropReason = "arp_parsing";
                break;
            case 313:
                dropReason = "ip_1_parsing";
                break;
            case 314:
                dropReason = "ip_n_parsing";
                break;
            case 315:
                dropReason = "gre_parsing";
                break;
            case 316:
                dropReason = "udp_parsing";
                break;
            case 317:
                dropReason = "tcp_parsing";
                break;
            case 318:
                dropReason = "ipsec_parsing";
                break;
            case 319:
                dropReason = "sctp_parsing";
                break;
            case 320:
                dropReason = "dccp_parsing";
                break;
            case 321:
                dropReason = "gtp_parsing";
                break;
            case 322:
                dropReason = "esp_parsing";
                break;
            case 323:
                dropReason = "unknown_parsing";
                break;

            case 324:
                dropReason = "pkt_too_small";
                break;
            case 325:
                dropReason = "unhandled_proto";
                break;
            case 326:
                dropReason = "ipv6disabled";
                break;
            case 327:
                dropReason = "invalid_proto";
                break;
            case 328:
                dropReason = "ip_noproto";
                break;
            case 329:
                dropReason = "skb_csum";
                break;
            case 330:
                dropReason = "skb_ucopy_fault";
                break;
            case 331:
                dropReason = "dev_ready";
                break;
            case 332:
                dropReason = "dev_hdr";
                break;
            case 333:
                dropReason = "dup_frag";
                break;
            case 334:
                dropReason = "skb_gso_seg";
                break;
            case 335:
                dropReason = "reverse_path_forwarding";
                break;
            case 336:
                dropReason = "icmp_parsing";
                break;
            case 337:
                dropReason = "tcp_md5notfound";
                break;
            case 338:
                dropReason = "tcp_md5unexpected";
                break;
            case 339:
                dropReason = "tcp_md5failure";
                break;
            case 340:
                dropReason = "tcp_flags";
                break;
            case 341:
                dropReason = "tcp_zerowindow";
                break;
            case 342:
                dropReason = "tcp_old_data";
                break;
            case 343:
                dropReason = "tcp_overwindow";
                break;
            case 344:
                dropReason = "tcp_ofomerge";
                break;
            case 345:
                dropReason = "tcp_rfc7323_paws";
                break;
            case 346:
                dropReason = "tcp_invalid_sequence";
                break;
            case 347:
                dropReason = "tcp_reset";
                break;
            case 348:
                dropReason = "tcp_invalid_syn";
                break;
            case 349:
                dropReason = "tcp_close";
                break;
            case 350:
                dropReason = "tcp_fastopen";
                break;
            case 351:
                dropReason = "tcp_old_ack";
                break;
            case 352:
                dropReason = "tcp_too_old_ack";
                break;
            case 353:
                dropReason = "tcp_ack_unsent_data";
                break;
            case 354:
                dropReason = "tcp_ofo_queue_prune";
                break;
            case 355:
                dropReason = "tcp_ofo_drop";
                break;
            case 356:
                dropReason = "tcp_minttl";
                break;
            case 357:
                dropReason = "ipv6_bad_exthdr";
                break;
            case 358:
                dropReason = "ipv6_ndisc_frag";
                break;
            case 359:
                dropReason = "ipv6_ndisc_hop_limit";
                break;
            case 360:
                dropReason = "ipv6_ndisc_bad_code";
                break;
            case 361:
                dropReason = "ipv6_ndisc_bad_options";
                break;
            case 362:
                dropReason = "ipv6_ndisc_ns_otherhost";
                break;
            case 363:
                dropReason = "tap_filter";
                break;
            case 364:
                dropReason = "tap_txfilter";
                break;
            case 365:
                dropReason = "tc_ingress";
                break;
            case 366:
                dropReason = "tc_egress";
                break;
            case 367:
                dropReason = "xdp";
                break;
            case 368:
                dropReason = "cpu_backlog";
                break;
            case 369:
                dropReason = "bpf_cgroup_egress";
                break;
            case 370:
                dropReason = "xfrm_policy";
                break;
            case 371:
                dropReason = "socket_filter";
                break;
            case 372:
                dropReason = "bgp_flowspec";
                break;

            // Unlisted codes still produce a distinct label rather than null, so a caller can
            // store the result directly.
            default:
                dropReason = "unknown_code_" + Integer.toString(dropCode);
                break;
        }
        return dropReason;
    }

    /**
     * Returns a label for a DSCP value. A known codepoint gives its standard name with the number
     * in parentheses, so 46 gives ef(46) and 10 gives af11(10). Any other value, including one out
     * of the 0 to 63 range, gives just the decimal string, so 7 gives 7.
     */
    static String dscpName(int value) {
        String name;
        switch (value) {
            case 0:
                name = "be";
                break;
            case 1:
                name = "le";
                break;
            case 8:
                name = "cs1";
                break;
            case 10:
                name = "af11";
                break;
            case 12:
                name = "af12";
                break;
            case 14:
                name = "af13";
                break;
            case 16:
                name = "cs2";
                break;
            case 18:
                name = "af21";
                break;
            case 20:
                name = "af22";
                break;
            case 22:
                name = "af23";
                break;
            case 24:
                name = "cs3";
                break;
            case 26:
                name = "af31";
                break;
            case 28:
                name = "af32";
                break;
            case 30:
                name = "af33";
                break;
            case 32:
                name = "cs4";
                break;
            case 34:
                name = "af41";
                break;
            case 36:
                name = "af42";
                break;
            case 38:
                name = "af43";
                break;
            case 40:
                name = "cs5";
                break;
            case 44:
                name = "voice-admit";
                break;
            case 46:
                name = "ef";
                break;
            case 48:
                name = "cs6";
                break;
            case 56:
                name = "cs7";
                break;
            default:
                // null marks an unnamed value, so the check below falls back to the bare number.
                name = null;
                break;
        }
        if(name == null) {
            return Integer.toString(value);
        }
        return name + "("+value+")";
    }

    /**
     * Decodes a discard sample: seven 32-bit header fields followed by flow records, producing one
     * SampleRecord tagged with the drop reason. The buffer must sit at the first header field. On
     * return it sits after the flow records, whether or not the record was emitted.
     */
    private static void decodeDiscardSample(ByteBuffer buf, long ts, IpAddress agent, FieldTable agentData,
            int inputPort, DataFormat t) throws Exception {
        // Saved before any read so that addSampleData receives the offset where this sample's
        // header starts.
        int startPos = buf.position();
        // java doesn't have unsigned so just using signed values
        int seqNo = buf.getInt();
        int entSource = buf.getInt();
        int entFormat = buf.getInt();
        int pkts = buf.getInt();
        int inputIf = buf.getInt();
        int outputIf = buf.getInt();
        int dropCode = buf.getInt();
        // The sequence number is passed in the Annotation's pool position and 1 in its rate
        // position, the slots where decodeFlowSample passes samplePool and samplingRate; pkts
        // takes the drops position.
        int n = seqNo;
        int k = 1;
        // Sequence state is tracked per source and format pair, so two discard sources on one
        // agent keep separate Annotations.
        String entString = formatIdPair(entSource, entFormat);
        Annotation annot = t.discardAnnotations.get(entString);
        // Stays true for the first sample from a source, so a new source is always recorded.
        boolean newMax = true;
        if (annot == null) {
            annot = new Annotation(ts, seqNo, n, k, pkts);
            t.discardAnnotations.put(entString, annot);
        } else {
            // checkSequence decides whether seqNo is a new maximum; the result chooses between
            // update and updateOutOfOrder and later decides whether the record is emitted.
            newMax = annot.checkSequence(seqNo);
            if (newMax) {
                annot.update(n, k, pkts);
            } else {
                annot.updateOutOfOrder(n, k, pkts);
            }
        }
        // Stamped even for out-of-order samples, so a source that only sends late samples still
        // shows a recent update time.
        annot.lastUpdate = ts;
        SampleRecord rec = new SampleRecord(ts, agent, agentData, inputPort, t, true, annot, entString);
        rec.addSampleData(buf, startPos, true, inputPort);
        // dropReasonName never returns null, so reason is always set; for example, code 258 gives
        // acl.
        rec.put("reason", (Object) dropReasonName(dropCode));
        // Only positive values are reported. Both 0 and any value with the top bit set, which is
        // negative as a Java int, leave the key absent.
        if (inputIf > 0) {
            rec.put("inputifindex", (Object) Long.toString(Codec.toUnsignedInt(inputIf)));
        }
        if (outputIf > 0) {
            rec.put("outputifindex", (Object) Long.toString(Codec.toUnsignedInt(outputIf)));
        }
        // Flow records are parsed even for samples that will not be recorded, so the buffer always
        // moves past them.
        parseFlowRecords(buf, rec, agent);
        // Out-of-order discard samples still update the Annotation above but are not emitted.
        if (newMax) {
            rec.record();
        }
    }

    /**
     * Decodes an rtmetric sample: a datasource name followed by a counted list of typed metrics,
     * each handed to that datasource's SampleContext. If a later metric throws, the metrics before
     * it in the same sample have already been added to the context.
     */
    private static void decodeRtMetric(ByteBuffer buf, long ts, IpAddress agent, FieldTable agentData, int inputPort,
            DataFormat t) throws Exception {
        int dsNameLen = buf.getInt();
        // Lengths from 65 to 512 are only logged at FINE and are still read; above 512 the sample
        // is rejected before the name bytes are read. For example, 100 is read with a log line,
        // while 600 throws.
        if (dsNameLen > 64) {
            if (dsNameLen > 512) {
                throw new Exception("dsNameLen = " + dsNameLen);
            }
            if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad rtmetric datasource name length {0} > 64", dsNameLen);
        }
        byte[] dsNameBytes = Codec.readBytes(buf, dsNameLen);
        // US-ASCII decoding turns any byte above 127 into a replacement character, and
        // isValidDatasource then checks that string.
        String datasource = new String(dsNameBytes, "US-ASCII");
        if (!FilterKeys.isValidDatasource(datasource)) {
            throw new Exception("bad rtmetric datasource=" + datasource);
        }
        int metricN = 0;
        // Passed as false to every add call in this method.
        boolean intProtocolMetricFormatRequest = false;
        // One SampleContext exists per datasource name in this DataFormat; the first sample
        // creates it, and later samples call update with the new timestamp before any metric is
        // added.
        SampleContext context = t.rtMetricContexts.get(datasource);
        if (context == null) {
            context = new SampleContext(ts, metricN);
            t.rtMetricContexts.put(datasource, context);
        } else {
            context.update(ts);
        }
        context.lastUpdate = ts;
        // The count is used as sent, and each iteration reads a name, a format code and a value,
        // so a buffer holding fewer entries ends in a buffer underflow from a read.
        int metricsCount = buf.getInt();
        for (int m = 0; m < metricsCount; m++) {
            int metricNameLen = buf.getInt();
            if (metricNameLen > 64) {
                if (metricNameLen > 512) {
                    throw new Exception("metricNameLen = " + metricNameLen);
                }
                if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad rtmetric name length {0} > 64", metricNameLen);
            }
            byte[] metricNameBytes = Codec.readBytes(buf, metricNameLen);
            String metricName = new String(metricNameBytes, "US-ASCII");
            if (!FilterKeys.isValidName(metricName)) {
                throw new Exception("bad rtmetric name=" + metricName);
            }
            // The format code selects the value layout: 0 is a length-prefixed string, 1 and 3
            // read 4 bytes, 2 and 4 read 8 bytes, 5 reads a 4-byte float and 6 an 8-byte double;
            // any other code aborts the sample.
            int format = buf.getInt();
            switch (format) {
                case 0: {
                    int strLen = buf.getInt();
                    // String values up to 255 bytes pass silently, lengths from 256 to 512 are
                    // logged at FINE, and anything longer is rejected.
                    if (strLen > 255) {
                        if (strLen > 512) {
                            throw new Exception("metricValueLen = " + strLen);
                        }
                        if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad rtmetric value length {0} > 64", strLen);
                    }
                    byte[] strBytes = Codec.readBytes(buf, strLen);
                    // Metric string values are decoded as UTF-8, while metric and datasource names
                    // use US-ASCII.
                    context.addStringMetric(agentData, agent, inputPort, datasource, metricName, new String(strBytes, "UTF-8"), ts, intProtocolMetricFormatRequest);
                    break;
                }
                case 1:
                    // The raw signed int read from the buffer is passed on unchanged, so
                    // 0xFFFFFFFF arrives as -1.
                    context.addCounter32(agentData, agent, inputPort, datasource, metricName, buf.getInt(), ts, intProtocolMetricFormatRequest);
                    break;
                case 2:
                    // The 8-byte counter is read as a signed long and passed on unchanged.
                    context.addCounter64(agentData, agent, inputPort, datasource, metricName, buf.getLong(), ts, intProtocolMetricFormatRequest);
                    break;
                case 3:
                    context.addGauge32(agentData, agent, inputPort, datasource, metricName, buf.getInt(), ts, intProtocolMetricFormatRequest);
                    break;
                case 4:
                    context.addGauge64(agentData, agent, inputPort, datasource, metricName, buf.getLong(), ts, intProtocolMetricFormatRequest);
                    break;
                case 5:
                    context.addFloatMetric(agentData, agent, inputPort, datasource, metricName, buf.getFloat(), ts, intProtocolMetricFormatRequest);
                    break;
                case 6:
                    context.addDoubleMetric(agentData, agent, inputPort, datasource, metricName, buf.getDouble(), ts, intProtocolMetricFormatRequest);
                    break;
                default:
                    throw new Exception("bad rtmetric type=" + format);
            }
        }
    }

    /**
     * Decodes an rtflow sample: a datasource name, a flow count, a sequence value and then a
     * counted list of typed attributes, producing one SampleRecord. There is no sequence check
     * here, so repeated or late samples are recorded as well.
     */
    private static void decodeRtFlow(ByteBuffer buf, long ts, IpAddress agent, FieldTable agentData, int inputPort,
            DataFormat t) throws Exception {
        // metricN, k and m stay 0 throughout, so the Annotation gets 0 in its sequence and drops
        // positions, and update gets 0 for drops through n.
        int metricN = 0;
        int metricCount = 0;
        int k = 0;
        int m = 0;
        int dsNameLen = buf.getInt();
        if (dsNameLen > 64) {
            if (dsNameLen > 512) {
                throw new Exception("dsNameLen = " + dsNameLen);
            }
            if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad rtflow datasource name length {0} > 64", dsNameLen);
        }
        byte[] dsNameBytes = Codec.readBytes(buf, dsNameLen);
        String datasource = new String(dsNameBytes, "US-ASCII");
        if (!FilterKeys.isValidDatasource(datasource)) {
            throw new Exception("bad rtflows datasource=" + datasource);
        }
        // flowCount fills the Annotation's rate position and dSeqNo its pool position.
        int flowCount = buf.getInt();
        int dSeqNo = buf.getInt();
        int n = k;
        // Keyed by datasource name in the same flowAnnotations map that decodeFlowSample keys by
        // formatted source id.
        Annotation annot = t.flowAnnotations.get(datasource);
        if (annot == null) {
            annot = new Annotation(ts, metricN, dSeqNo, flowCount, m);
            t.flowAnnotations.put(datasource, annot);
        } else {
            // A zero sequence value is replaced by the stored samplePool plus this sample's
            // flowCount, so the pool keeps growing; with samplePool 1000 and flowCount 5, the
            // value becomes 1005. The first sample from a datasource is stored as sent, even when
            // it is zero.
            if (dSeqNo == 0) {
                dSeqNo = annot.samplePool + flowCount;
            }
            annot.update(dSeqNo, flowCount, n);
        }
        annot.lastUpdate = ts;
        // Built with discard set to false and no source key, unlike the flow and discard paths.
        SampleRecord rec = new SampleRecord(ts, agent, agentData, inputPort, t, false, annot, null);

        // Each attribute is a length-prefixed name, a format code and a value; the same limits as
        // rtmetric apply, 64 and 512 for names and 255 and 512 for string values.
        int atCount = buf.getInt();
        for (int at = 0; at < atCount; at++) {
            int attributeNameLen = buf.getInt();
            if (attributeNameLen > 64) {
                if (attributeNameLen > 512) {
                    throw new Exception("attributeNameLen = " + attributeNameLen);
                }
                if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad rtflow attribute name length {0} > 64", attributeNameLen);
            }
            byte[] attributeNameBytes = Codec.readBytes(buf, attributeNameLen);
            // Attribute names are decoded as UTF-8, while the datasource name uses US-ASCII; both
            // must then pass FilterKeys validation.
            String attributeName = new String(attributeNameBytes, "UTF-8");
            if (!FilterKeys.isValidName(attributeName)) {
                throw new Exception("bad rtflow attribute name=" + attributeName);
            }
            Object attributeValue = null;
            int attributeValueFormat = buf.getInt();
            // Format 0 is a string, 1 a MAC address, 2 and 3 IPv4 and IPv6 addresses read by their
            // constructors, 4 a 32-bit value passed through toUnsignedInt, 5 a long, 6 a float and
            // 7 a double. Any other code aborts the whole sample before it is recorded.
            switch (attributeValueFormat) {
                case 0: {
                    int dataLen = buf.getInt();
                    if (dataLen > 255) {
                        if (dataLen > 512) {
                            throw new Exception("attributeValueLen = " + dataLen);
                        }
                        if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "bad rtflow attribute value length {0} > 64", dataLen);
                    }
                    byte[] data = Codec.readBytes(buf, dataLen);
                    attributeValue = new String(data, "UTF-8");
                    break;
                }
                case 1: {
                    attributeValue = Codec.readMacAddress(buf);
                    break;
                }
                case 2: {
                    attributeValue = new Ipv4Address(buf);
                    break;
                }
                case 3: {
                    attributeValue = new Ipv6Address(buf);
                    break;
                }
                case 4:
                    attributeValue = Codec.toUnsignedInt(buf.getInt());
                    break;
                case 5:
                    attributeValue = buf.getLong();
                    break;
                case 6:
                    attributeValue = buf.getFloat();
                    break;
                case 7:
                    attributeValue = buf.getDouble();
                    break;
                default:
                    throw new Exception("bad rtflow attribute type=" + attributeValueFormat);
            }
            // Values keep their decoded Java types, so code reading the record sees strings,
            // address objects or boxed numbers.
            rec.put(attributeName, attributeValue);
        }
        rec.put("requests", ONE);
        rec.record();
    }

    /**
     * Decodes a flow sample: a header with sequence, source id, sampling rate, sample pool and
     * drops, then the input and output interfaces, one packet-data block and a counted list of
     * extended blocks. maxSamplesPerSource is passed to the parsers that take it. The record is
     * emitted only when its sequence number is a new maximum for the source.
     */
    private static void decodeFlowSample(ByteBuffer buf, long ts, IpAddress agent, FieldTable agentData, int inputPort,
            DataFormat t, int maxSamplesPerSource) throws Exception {
        int flowSeqNo = buf.getInt();
        // The top byte is the source type and the low 24 bits are the index, so 0x00000005 gives
        // source 0 and index 5, and 0x01000007 gives source 1 and index 7.
        int flowSampleCombinedEnt = buf.getInt();
        int flowSampleIndexSource = highByte(flowSampleCombinedEnt);
        int flowSampleIndexFormat = lowBits24(flowSampleCombinedEnt);
        String flowSampleIndex = formatIdPair(flowSampleIndexSource, flowSampleIndexFormat);
        int samplingRate = buf.getInt();
        int samplePool = buf.getInt();
        // The pool value is passed on unchanged under this name, in the Annotation's pool
        // position.
        int flowSamplePoolDropCombinedIndex = samplePool;
        int drops = buf.getInt();
        // Sequence state is kept per formatted source id in flowAnnotations, the same map that
        // holds rtflow datasource keys.
        Annotation annot = t.flowAnnotations.get(flowSampleIndex);
        boolean newMax = true;
        if (annot == null) {
            annot = new Annotation(ts, flowSeqNo, flowSamplePoolDropCombinedIndex, samplingRate, drops);
            t.flowAnnotations.put(flowSampleIndex, annot);
        } else {
            // Same sequence gating as in decodeDiscardSample: the result picks update or
            // updateOutOfOrder and decides whether the record is emitted.
            newMax = annot.checkSequence(flowSeqNo);
            if (newMax) {
                annot.update(flowSamplePoolDropCombinedIndex, samplingRate, drops);
            } else {
                annot.updateOutOfOrder(flowSamplePoolDropCombinedIndex, samplingRate, drops);
            }
        }
        annot.lastUpdate = ts;
        SampleRecord rec = new SampleRecord(ts, agent, agentData, inputPort, t, false, annot, flowSampleIndex);

        // report the two interface values with keys "inputifindex" and
        // "outputifindex" respectively
        int inputIf = buf.getInt(); // input intf elt
        // 0 is reported as unknown; any other value goes through toUnsignedInt and is stored as a
        // decimal string.
        rec.put("inputifindex", (0 == inputIf) ? "unknown" : (Object) Long.toString(Codec.toUnsignedInt(inputIf)));
        int outputIf = buf.getInt(); // output if format value
        // A clear top bit means a single output interface; a set top bit means the low 31 bits
        // hold a count of output interfaces.
        boolean isSingleOutput = ((outputIf & 0x80000000) == 0);
        if (isSingleOutput) {
            // For a single output, 0 becomes unknown, 0x3fffffff becomes internal and anything
            // else becomes its decimal index.
            rec.put("outputifindex", (0 == outputIf) ? "unknown"
                     : (0x3fffffff == outputIf) ? "internal" : (Object) Long.toString(Codec.toUnsignedInt(outputIf)));
        } else {
            // multiple output interfaces
            rec.put("outputifindex", (Object) "multiple");
            // For example, 0x80000003 records outputifcount 3.
            rec.put("outputifcount", Integer.valueOf(outputIf & 0x7fffffff));
        }
        // Direction is set only when the source type is 0 and the index is non-zero; in every
        // other case no direction key is written.
        if (flowSampleIndexSource == 0 && flowSampleIndexFormat != 0) {
            // data source is an interface index
            if (isSingleOutput && inputIf == outputIf) {
                // same intf appears as input and output - can't tell what
                // direction this is from
                if (flowSampleIndexFormat == inputIf) {
                    // but can infer from the agent
                    String dir = annot.inferDirection(ts);
                    // Any other answer from inferDirection leaves direction unset.
                    if ("ingress".equals(dir) || "egress".equals(dir)) {
                        rec.put("direction", (Object) dir);
                    }
                }
            } else if (flowSampleIndexFormat == inputIf) {
                // sampled on the interface the packet came in on - ingress
                annot.lastIngress = ts;
                // lastIngress is stamped on this source's Annotation, which persists across its
                // samples.
                rec.put("direction", (Object) "ingress");
            } else if (isSingleOutput && flowSampleIndexFormat == outputIf) {
                // sampled on the interface the packet leaves by - egress
                annot.lastEgress = ts;
                // lastEgress is stamped on this source's Annotation, which persists across its
                // samples.
                rec.put("direction", (Object) "egress");
            } else if ("internal".equals(rec.get("inputifindex"))) {
                // otherwise fall back on internal interface markers
                rec.put("direction", (Object) "egress");
            } else if ("internal".equals(rec.get("outputifindex"))) {
                // An output stored as internal above marks the sample as ingress.
                rec.put("direction", (Object) "ingress");
            }
        }

        // get the tag for the packet data chunk

        int packetDataType = buf.getInt();
        // Exactly one packet-data block follows: 1 is a sampled packet, 2 an IPv4 header and 3 an
        // IPv6 header. Any other type aborts the sample before the extended data is read.
        switch (packetDataType) {
            case 1:
                parseSampledPacket(buf, rec, maxSamplesPerSource);
                break;
            case 2:
                parseIpv4Header(buf, rec);
                break;
            case 3:
                parseIpv6Header(buf, rec);
                break;
            default:
                throw new Exception("sFlow v4 packet_data_type=" + packetDataType);
        }
        // Each extended block is introduced only by its tag and is parsed in order. No length is
        // read, so an unknown tag cannot be skipped, and it throws instead.
        int extendedCount = buf.getInt();
        for (int e = 0; e < extendedCount; e++) {
            int extendedTag = buf.getInt();
            switch (extendedTag) {
                case 1:
                    parseVlan(buf, rec);
                    break;
                case 2:
                    parseExtendedRouter(buf, rec);
                    break;
                case 3:
                    parseExtendedGateway(buf, rec, maxSamplesPerSource);
                    break;
                case 4:
                    addUserNames(buf, rec, maxSamplesPerSource);
                    break;
                case 5:
                    addUrl(buf, rec, maxSamplesPerSource);
                    break;
                default:
                    throw new Exception("sFlow v2/4 extended_data_type=" + extendedTag);
            }
        }
        if (newMax) {
            // out-of-order samples are not recorded
            rec.record();
        }

    }

}
