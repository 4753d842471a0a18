package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Decodes sFlow datagrams.
 */
public final class SflowCounterDecoder {

    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.analyzer");

    public static final float LOAD_FACTOR = 0.75f;
    /**
     * Rounds 100 / LOAD_FACTOR up to a whole number and scales it back, so with 0.75 this is
     * ceil(133.33) / 100 = 1.34.
     */
    public static final double CEIL_FACTOR = Math.ceil(100d / LOAD_FACTOR) / 100d;
    /**
     * Agent state is shared by all decoding threads. The concurrency level follows the forwarder's
     * worker count.
     */
    private static final Map<AgentAddress, SnmpIfNameCache> agents = new ConcurrentHashMap<>(500, LOAD_FACTOR, SFlowForwarder.WORKERS);
    private static final LongAdder decodeCount = new LongAdder();
    static final Integer ONE = Integer.valueOf(1);

    public static final char NAME_SEPARATOR = '.';

    public static final String OS_NAME_KEY = "os_name";

    public static final String VIRTUAL_HOST_NAME = "vir_host_name";

    public static final String VIR_MACHINE_TYPE_KEY = "vir_machine_type";

    public static final String METRIC_PREFIX = "sflow_";

    private static final int UNSET = -1;
    private static final String[] ENCODING_NAMES = new String[]{"OTHER", "ASCII", "BINARY"};
    /**
     * Matches "name.uid", where name has no dot and uid is exactly 12 lowercase hex digits. For
     * example, "host.0123456789ab" gives name "host", while an uppercase uid does not match.
     */
    private static final Pattern AGENT_ID_PATTERN = Pattern.compile("^(?<name>[^\\.]+)\\.(?<uid>[0-9a-f]{12})$");

    /**
     * Decode an sFlow datagram. Decode errors are logged and counted.
     *
     * @param datagram sFlow datagram
     * @param buffer raw datagram
     * @param timestamp timestamp
     */
    public static void decodeDatagram(Datagram datagram, ByteBuffer buffer, long timestamp) {
        // Never throws: every exception from decoding is logged at the enabled level and counted
        // in decodeCount.
        try {
            decodeByVersion(datagram, buffer, timestamp);
        } catch (Exception e) {
            if (LOG.isLoggable(Level.FINER)) {
                String msg = e.getMessage();
                // Some exceptions, such as BufferUnderflowException from ByteBuffer reads, carry
                // no message. In that case the first stack frame from this package is logged
                // instead. If there is no such frame, nothing is logged but the error is still
                // counted.
                if (msg == null) {
                    for (StackTraceElement trace : e.getStackTrace()) {
                        String cls = trace.getClassName();
                        if (cls.startsWith("com.pelnotec.rt.")) {
                            LOG.log(Level.FINER, "decode datagram error, {0}", trace.toString());
                            break;
                        }
                    }
                } else {
                    LOG.log(Level.FINER, "decode datagram error, {0}", msg);
                }
            } else if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "decode datagram error: {0}", e.toString());
            }
            // Counts only datagrams whose decoding threw. Skipped versions and non-current sources
            // are not counted.
            decodeCount.increment();
        }
    }

    private static void decodeByVersion(Datagram datagram, ByteBuffer buffer, long timestamp) throws Exception {
        // Versions other than 2, 4 and 5 are ignored without logging or counting.
        switch (datagram.getVersion()) {
            case 2:
            case 4:
                decodeV2V4(datagram, buffer, timestamp);
                break;
            case 5:
                decodeV5(datagram, buffer, timestamp);
                break;
        }
    }

    private static void decodeV2V4(Datagram datagram, ByteBuffer buffer, long timestamp) throws Exception {
        AgentAddress agent = datagram.getAgent();
        // The position is reset to the body offset, so whatever position the caller left in the
        // buffer does not matter.
        buffer.position(datagram.getBodyOffset());
        // v2/v4 datagrams carry no sub-agent index, so every v2/v4 datagram from one agent shares
        // the state stored under index 0.
        int sourceIndex = 0;
        int version = buffer.getInt();
        int sequenceNo = buffer.getInt();
        int samples = buffer.getInt();

        // Lookup agent, create new agent state or update last seen time
        SnmpIfNameCache state = agents.computeIfAbsent(agent, k -> {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "new agent {0}", agent.toString());
            }
            return new SnmpIfNameCache(timestamp);
        });

        // All per-agent mutation happens under this lock, so datagrams from the same agent are
        // decoded one at a time. Datagrams from different agents can be decoded in parallel.
        synchronized (state) {
            state.setLastUpdate(timestamp);
            // lookup the state of this source
            AgentState flkStore = state.flowsByIndex.get(sourceIndex);

            boolean flkStoreNew = (flkStore == null);

            if (flkStoreNew) {
                flkStore = new AgentState(timestamp, version);
                state.flowsByIndex.put(sourceIndex, flkStore);
            } else {
                flkStore.setLastUpdate(timestamp);
            }
            state.sweep(agent, timestamp);

            // if the source state is not current, then skip the datagram
            if (!flkStoreNew
                    && !flkStore.isCurrent(agent, state, sourceIndex, version)) {
                // Returning here releases the lock and skips the remaining samples. It is not
                // counted as a decode error.
                return;
            }

            flkStore.setSequenceNo(sequenceNo);
            flkStore.setSource(datagram.getSource());

            // v2/v4 samples have no length field, so an unrecognised format cannot be skipped. It
            // throws and ends decoding of the whole datagram.
            for (int sample = 0; sample < samples; sample++) {
                int sampleFormat = buffer.getInt();
                switch (sampleFormat) {
                    case 1:
                        decodeLegacyFlowSample(buffer, timestamp, agent, state, sourceIndex, flkStore, datagram.getVersion());
                        break;
                    case 2:
                        decodeLegacyCounterSample(buffer, timestamp, agent, state, sourceIndex, flkStore, datagram.getVersion());
                        break;
                    default:
                        throw new Exception("sFlow v4 packet_data_type=" + sampleFormat);
                }
            }
        }
    }

    private static void decodeV5(Datagram datagram, ByteBuffer buffer, long timestamp) throws Exception {
        AgentAddress agent = datagram.getAgent();
        buffer.position(datagram.getBodyOffset());
        int sourceIndex = buffer.getInt();
        int version = buffer.getInt();
        int sequenceNo = buffer.getInt();
        int samples = buffer.getInt();

        // Lookup agent, create new agent state or update last seen time
        SnmpIfNameCache state = agents.computeIfAbsent(agent, k -> {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "new agent {0}", agent.toString());
            }
            return new SnmpIfNameCache(timestamp);
        });

        synchronized (state) {
            state.setLastUpdate(timestamp);
            // lookup the state of this source
            AgentState flkStore = state.flowsByIndex.get(sourceIndex);

            boolean flkStoreNew = (flkStore == null);

            if (flkStoreNew) {
                flkStore = new AgentState(timestamp, version);
                state.flowsByIndex.put(sourceIndex, flkStore);
            } else {
                flkStore.setLastUpdate(timestamp);
            }
            // In v5 the source is recorded before the currency check, so a skipped datagram still
            // updates it. In v2/v4 it is set only after the check passes.
            flkStore.setSource(datagram.getSource());

            state.sweep(agent, timestamp);

            // if the source state is not current, then skip the datagram
            if (!flkStoreNew
                    && !flkStore.isCurrent(agent, state, sourceIndex, version)) {
                return;
            }

            flkStore.setSequenceNo(sequenceNo);

            for (int sample = 0; sample < samples; sample++) {
                int dataFormat = buffer.getInt();
                int sampleLength = buffer.getInt();
                int sampleStart = buffer.position();
                // sampleEnd is computed before decoding so the buffer can be brought back to the
                // next sample's boundary whatever the decoder consumed. For example, position 28
                // with sampleLength 100 gives sampleEnd 128.
                int sampleEnd = sampleStart + sampleLength;
                switch (dataFormat) {
                    case 1:
                        decodeFlowSample(buffer, timestamp, agent, state, sourceIndex, flkStore);
                        break;
                    case 2:
                        decodeCounterSample(buffer, timestamp, agent, state, sourceIndex, flkStore);
                        break;
                    case 3:
                        decodeExpandedFlowSample(buffer, timestamp, agent, state, sourceIndex, flkStore);
                        break;
                    case 4:
                        decodeCounterSampleIndexed(buffer, timestamp, agent, state, sourceIndex, flkStore);
                        break;
                    case 5:
                        decodeDroppedPacket(buffer, timestamp, agent, state, sourceIndex, flkStore);
                        break;
                    case 17613802:
                        decodeRtMetrics(buffer, timestamp, agent, state, sourceIndex, flkStore);
                        break;
                    case 17613803:
                        decodeRtFlow(buffer, timestamp, agent, state, sourceIndex, flkStore);
                        break;
                    default:
                        if (LOG.isLoggable(Level.FINER)) {
                            LOG.log(Level.FINER, "bad sFlow v5 sample type {0} agent {1}",
                                    new Object[]{dataFormat, agent.toString()});
                        }
                        // Unknown v5 formats can be skipped because each sample carries its own
                        // length. Moving past the buffer limit throws IllegalArgumentException,
                        // which decodeDatagram catches and counts.
                        buffer.position(sampleEnd);
                }
                // A sample decoder that reads less than the declared length has its remainder
                // skipped and logged. One that reads past sampleEnd throws, which drops the rest
                // of the datagram. Samples already decoded from this datagram stay applied.
                if (buffer.position() != sampleEnd) {
                    if (buffer.position() < sampleEnd) {
                        if (LOG.isLoggable(Level.FINER)) {
                            LOG.log(Level.FINER, "unknown data in sample {0} agent {1}",
                                    new Object[]{dataFormat, agent.toString()});
                        }
                        buffer.position(sampleEnd);
                    } else {
                        throw new Exception("bad record length for sample " + dataFormat);
                    }
                }
            }
        }
    }

    /**
     * Covers codes 0 to 15 and 256 to 372. Any other code yields "unknown_code_" followed by the
     * number, for example 16 gives "unknown_code_16", so the result is never null.
     */
    static final String reasonName(int code) {
        switch (code) {
            case 0:
                return "net_unreachable";
            case 1:
                return "host_unreachable";
            case 2:
                return "protocol_unreachable";
            case 3:
                return "port_unreachable";
            case 4:
                return "frag_needed";
            case 5:
                return "src_route_failed";
            case 6:
                return "dst_net_unknown";
            case 7:
                return "dst_host_unknown";
            case 8:
                return "src_host_isolated";
            case 9:
                return "dst_net_prohibited";
            case 10:
                return "dst_host_prohibited";
            case 11:
                return "dst_net_tos_unreachable";
            case 12:
                return "dst_host_tos_unreacheable";
            case 13:
                return "comm_admin_prohibited";
            case 14:
                return "host_precedence_violation";
            case 15:
                return "precedence_cutoff";
            case 256:
                return "unknown";
            case 257:
                return "ttl_exceeded";
            case 258:
                return "acl";
            case 259:
                return "no_buffer_space";
            case 260:
                return "red";
            case 261:
                return "traffic_shaping";
            case 262:
                return "pkt_too_big";
            case 263:
                return "src_mac_is_multicast";
            case 264:
                return "vlan_tag_mismatch";
            case 265:
                return "ingress_vlan_filter";
            case 266:
                return "ingress_spanning_tree_filter";
            case 267:
                return "port_list_is_empty";
            case 268:
                return "port_loopback_filter";
            case 269:
                return "blackhole_route";
            case 270:
                return "non_ip";
            case 271:
                return "uc_dip_over_mc_dmac";
            case 272:
                return "dip_is_loopback_address";
            case 273:
                return "sip_is_mc";
            case 274:
                return "sip_is_loopback_address";
            case 275:
                return "ip_header_corrupted";
            case 276:
                return "ipv4_sip_is_limited_bc";
            case 277:
                return "ipv6_mc_dip_reserved_scope";
            case 278:
                return "ipv6_mc_dip_interface_local_scope";
            case 279:
                return "unresolved_neigh";
            case 280:
                return "mc_reverse_path_forwarding";
            case 281:
                return "non_routable_packet";
            case 282:
                return "decap_error";
            case 283:
                return "overlay_smac_is_mc";
            case 284:
                return "unknown_l2";
            case 285:
                return "unknown_l3";
            case 286:
                return "unknown_l3_exception";
            case 287:
                return "unknown_buffer";
            case 288:
                return "unknown_tunnel";
            case 289:
                return "unknown_l4";
            case 290:
                return "sip_is_unspecified";
            case 291:
                return "mlag_port_isolation";
            case 292:
                return "blackhole_arp_neigh";
            case 293:
                return "src_mac_is_dmac";
            case 294:
                return "dmac_is_reserved";
            case 295:
                return "sip_is_class_e";
            case 296:
                return "mc_dmac_mismatch";
            case 297:
                return "sip_is_dip";
            case 298:
                return "dip_is_local_network";
            case 299:
                return "dip_is_link_local";
            case 300:
                return "overlay_smac_is_dmac";
            case 301:
                return "egress_vlan_filter";
            case 302:
                return "uc_reverse_path_forwarding";
            case 303:
                return "split_horizon";
            case 304:
                return "locked_port";
            case 305:
                return "dmac_filter";
            case 306:
                return "blackhole_nexthop";
            case 307:
                return "vxlan_parsing";
            case 308:
                return "llc_snap_parsing";
            case 309:
                return "vlan_parsing";
            case 310:
                return "pppoe_ppp_parsing";
            case 311:
                return "mpls_parsing";
            case 312:
                return "arp_parsing";
            case 313:
                return "ip_1_parsing";
            case 314:
                return "ip_n_parsing";
            case 315:
                return "gre_parsing";
            case 316:
                return "udp_parsing";
            case 317:
                return "tcp_parsing";
            case 318:
                return "ipsec_parsing";
            case 319:
                return "sctp_parsing";
            case 320:
                return "dccp_parsing";
            case 321:
                return "gtp_parsing";
            case 322:
                return "esp_parsing";
            case 323:
                return "unknown_parsing";
            case 324:
                return "pkt_too_small";
            case 325:
                return "unhandled_proto";
            case 326:
                return "ipv6disabled";
            case 327:
                return "invalid_proto";
            case 328:
                return "ip_noproto";
            case 329:
                return "skb_csum";
            case 330:
                return "skb_ucopy_fault";
            case 331:
                return "dev_ready";
            case 332:
                return "dev_hdr";
            case 333:
                return "dup_frag";
            case 334:
                return "skb_gso_seg";
            case 335:
                return "reverse_path_forwarding";
            case 336:
                return "icmp_parsing";
            case 337:
                return "tcp_md5notfound";
            case 338:
                return "tcp_md5unexpected";
            case 339:
                return "tcp_md5failure";
            case 340:
                return "tcp_flags";
            case 341:
                return "tcp_zerowindow";
            case 342:
                return "tcp_old_data";
            case 343:
                return "tcp_overwindow";
            case 344:
                return "tcp_ofomerge";
            case 345:
                return "tcp_rfc7323_paws";
            case 346:
                return "tcp_invalid_sequence";
            case 347:
                return "tcp_reset";
            case 348:
                return "tcp_invalid_syn";
            case 349:
                return "tcp_close";
            case 350:
                return "tcp_fastopen";
            case 351:
                return "tcp_old_ack";
            case 352:
                return "tcp_too_old_ack";
            case 353:
                return "tcp_ack_unsent_data";
            case 354:
                return "tcp_ofo_queue_prune";
            case 355:
                return "tcp_ofo_drop";
            case 356:
                return "tcp_minttl";
            case 357:
                return "ipv6_bad_exthdr";
            case 358:
                return "ipv6_ndisc_frag";
            case 359:
                return "ipv6_ndisc_hop_limit";
            case 360:
                return "ipv6_ndisc_bad_code";
            case 361:
                return "ipv6_ndisc_bad_options";
            case 362:
                return "ipv6_ndisc_ns_otherhost";
            case 363:
                return "tap_filter";
            case 364:
                return "tap_txfilter";
            case 365:
                return "tc_ingress";
            case 366:
                return "tc_egress";
            case 367:
                return "xdp";
            case 368:
                return "cpu_backlog";
            case 369:
                return "bpf_cgroup_egress";
            case 370:
                return "xfrm_policy";
            case 371:
                return "socket_filter";
            case 372:
                return "bgp_flowspec";
            default:
                return "unknown_code_" + Integer.toString(code);
        }
    }

    private static void decodeDroppedPacket(ByteBuffer buffer, long timestamp, AgentAddress agent,
            SnmpIfNameCache state, int sourceIndex, AgentState flkStore) throws Exception {
        buffer.position();
        int seqNo = buffer.getInt();
        int srcId = buffer.getInt();
        int dstId = buffer.getInt();
        int prevCount = buffer.getInt();
        int inputIfIndex = buffer.getInt();
        int outputIfIndex = buffer.getInt();
        int reasonCode = buffer.getInt();
        int pktCount = 1;
        int pktSkipped = seqNo;

        // Drop state is tracked separately for each source and destination pair of this sample.
        final String esrPath = formatPair(srcId, dstId);

        EsrPathState esr = flkStore.dropsByPath.get(esrPath);
        boolean validSeq = true;
        if (esr == null) {
            esr = new EsrPathState(timestamp, seqNo,
                    pktSkipped, pktCount, prevCount);
            flkStore.dropsByPath.put(esrPath, esr);
        } else {
            validSeq = esr.checkSequence(seqNo);
            if (validSeq) {
                esr.update(pktSkipped, pktCount, prevCount);
            } else {
                // An out-of-sequence number resets the path state rather than updating it, and the
                // flow for this sample is not submitted.
                esr.reset(pktSkipped, pktCount, prevCount);
            }
        }
        esr.setLastUpdate(timestamp);
        FlowKeyStore flow = new FlowKeyStore(timestamp, agent, state, sourceIndex,
                flkStore, true, esr, esrPath);
        flow.addAttribute("reason", reasonName(reasonCode));
        // The int is signed, so only indices 1 to 2^31-1 are added. Zero and values with the top
        // bit set are left out.
        if (inputIfIndex > 0) {
            flow.addAttribute("inputifindex", Long.toString(unsignedInt(inputIfIndex)));
        }
        if (outputIfIndex > 0) {
            flow.addAttribute("outputifindex", Long.toString(unsignedInt(outputIfIndex)));
        }
        // Flow records are read even when the sequence check failed, so the buffer still ends
        // where the records end. Only submission depends on validSeq.
        decodeFlowRecords(buffer, flow, agent);
        if (validSeq) {
            flow.submit();
        }
    }

    private static void decodeRtMetrics(ByteBuffer buffer, long timestamp, AgentAddress agent,
            SnmpIfNameCache state, int sourceIndex, AgentState flkStore) throws Exception {
        int dsNameLen = buffer.getInt();
        // Names longer than 64 bytes are accepted with a log entry up to 512. Anything over 512
        // throws before any bytes are read for the name.
        if (dsNameLen > 64) {
            if (dsNameLen > 512) {
                throw new Exception("dsNameLen = " + dsNameLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad rtmetric datasource name length {0} > 64", dsNameLen);
            }
        }
        byte[] dsNameBytes = readPaddedBytes(buffer, dsNameLen);
        String datasource = new String(dsNameBytes, "US-ASCII");
        // An invalid datasource throws, which abandons this sample and every later sample in the
        // datagram.
        if (!MetricNameValidator.isValidDatasource(datasource)) {
            throw new Exception("bad rtmetric datasource=" + datasource);
        }

        int initialValue = 0;
        final boolean rtCounter = false;
        CounterSampler csamp = flkStore.rtMetricsByName.get(datasource);

        // Samplers are kept per datasource name within this source. An existing one is refreshed
        // before its last update time is set.
        if (csamp == null) {
            csamp = new CounterSampler(timestamp, initialValue);
            flkStore.rtMetricsByName.put(datasource, csamp);
        } else {
            csamp.refresh(timestamp);
        }

        csamp.setLastUpdate(timestamp);

        int metricCount = buffer.getInt();
        for (int m = 0; m < metricCount; m++) {
            int metricNameLen = buffer.getInt();
            if (metricNameLen > 64) {
                if (metricNameLen > 512) {
                    throw new Exception("metricNameLen = " + metricNameLen);
                }
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "bad rtmetric name length {0} > 64", metricNameLen);
                }
            }
            byte[] nameBytes = readPaddedBytes(buffer, metricNameLen);

            String metricName = new String(nameBytes, "US-ASCII");
            if (!MetricNameValidator.isValidName(metricName)) {
                throw new Exception("bad rtmetric name=" + metricName);
            }

            int metricType = buffer.getInt();
            // Metric values have no per-value length, so an unknown type cannot be skipped and
            // throws. Types 1 and 2 go through the unsigned put methods, while 3 to 6 keep their
            // signed or floating values.
            switch (metricType) {
                case 0:
                    int byteLen = buffer.getInt();
                    // String values may run to 255 bytes without comment. Between 256 and 512
                    // bytes they are logged and still read, and above 512 they throw.
                    if (byteLen > 255) {
                        if (byteLen > 512) {
                            throw new Exception("metricValueLen = " + byteLen);
                        }
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, "bad rtmetric value length {0} > 64", byteLen);
                        }
                    }
                    byte[] valueBytes = readPaddedBytes(buffer, byteLen);
                    String value = new String(valueBytes, "UTF-8");
                    csamp.putMetric(state, agent, sourceIndex, datasource,
                            metricName, value, timestamp, rtCounter);
                    break;
                case 1:
                    int u32 = buffer.getInt();
                    csamp.putUnsignedInt(state, agent, sourceIndex, datasource,
                            metricName, u32, timestamp, rtCounter);
                    break;
                case 2:
                    long u64 = buffer.getLong();
                    csamp.putUnsignedLong(state, agent, sourceIndex, datasource,
                            metricName, u64, timestamp, rtCounter);
                    break;
                case 3:
                    int s32 = buffer.getInt();
                    csamp.putMetric(state, agent, sourceIndex, datasource,
                            metricName, s32, timestamp, rtCounter);
                    break;
                case 4:
                    long s64 = buffer.getLong();
                    csamp.putMetric(state, agent, sourceIndex, datasource,
                            metricName, s64, timestamp, rtCounter);
                    break;
                case 5:
                    float f = buffer.getFloat();
                    csamp.putMetric(state, agent, sourceIndex, datasource,
                            metricName, f, timestamp, rtCounter);
                    break;
                case 6:
                    double d = buffer.getDouble();
                    csamp.putMetric(state, agent, sourceIndex, datasource,
                            metricName, d, timestamp, rtCounter);
                    break;
                default:
                    throw new Exception("bad rtmetric type=" + metricType);
            }
        }
    }

    private static void decodeRtFlow(ByteBuffer buffer, long timestamp, AgentAddress agent,
            SnmpIfNameCache state, int sourceIndex, AgentState flkStore) throws Exception {
        int dsNameLen = buffer.getInt();
        if (dsNameLen > 64) {
            if (dsNameLen > 512) {
                throw new Exception("dsNameLen = " + dsNameLen);
            }
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "bad rtflow datasource name length {0} > 64", dsNameLen);
            }
        }
        byte[] dsNameBytes = readPaddedBytes(buffer, dsNameLen);
        String datasource = new String(dsNameBytes, "US-ASCII");
        if (!MetricNameValidator.isValidDatasource(datasource)) {
            throw new Exception("bad rtflows datasource=" + datasource);
        }

        int pktCount = buffer.getInt();
        int pktSkipped = buffer.getInt();
        int prevCount = 0;
        int bytes = 0;
        EsrPathState esr = flkStore.rtFlowsByName.get(datasource);
        // The first flow seen for a datasource creates its path state. Later flows update it in
        // place.
        if (esr == null) {
            esr = new EsrPathState(timestamp, bytes, pktSkipped, pktCount, prevCount);
            flkStore.rtFlowsByName.put(datasource, esr);
        } else {
            int skip = pktSkipped;
            if (skip == 0) {
                // A zero pktSkipped is replaced by the previous ingress value plus this count. For
                // example, 100 before and pktCount 10 gives skip 110.
                skip = esr.getPrevIngress() + pktCount;
            }
            esr.update(skip, pktCount, prevCount);
        }
        esr.setLastUpdate(timestamp);

        FlowKeyStore flow = new FlowKeyStore(timestamp, agent, state, sourceIndex,
                flkStore, false, esr, null);

        int attrCount = buffer.getInt();
        for (int a = 0; a < attrCount; a++) {
            int attrNameLen = buffer.getInt();
            if (attrNameLen > 64) {
                if (attrNameLen > 512) {
                    throw new Exception("attributeNameLen = " + attrNameLen);
                }
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, "bad rtflow attribute name length {0} > 64", attrNameLen);
                }
            }
            byte[] nameBytes = readPaddedBytes(buffer, attrNameLen);
            String attrName = new String(nameBytes, "UTF-8");
            if (!MetricNameValidator.isValidName(attrName)) {
                throw new Exception("bad rtflow attribute name=" + attrName);
            }

            Object attrValue = null;
            int attrType = buffer.getInt();
            // As with rtmetrics, an unknown attribute type cannot be skipped and throws.
            switch (attrType) {
                case 0:
                    int byteLen = buffer.getInt();
                    if (byteLen > 255) {
                        if (byteLen > 512) {
                            throw new Exception("attributeValueLen = " + byteLen);
                        }
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, "bad rtflow attribute value length {0} > 64", byteLen);
                        }
                    }
                    byte[] valueBytes = readPaddedBytes(buffer, byteLen);
                    attrValue = new String(valueBytes, "UTF-8");
                    break;
                case 1:
                    attrValue = readSampleHeader(buffer);
                    break;
                case 2:
                    attrValue = new IpV4Address(buffer);
                    break;
                case 3:
                    attrValue = new Ipv6Address(buffer);
                    break;
                case 4:
                    attrValue = unsignedInt(buffer.getInt());
                    break;
                case 5:
                    attrValue = buffer.getLong();
                    break;
                case 6:
                    attrValue = buffer.getFloat();
                    break;
                case 7:
                    attrValue = buffer.getDouble();
                    break;
                default:
                    throw new Exception("bad rtflow attribute type=" + attrType);
            }
            flow.addAttribute(attrName, attrValue);
        }
        // Every rtflow submission carries a "requests" attribute of 1, added after the decoded
        // attributes.
        flow.addAttribute("requests", ONE);
        flow.submit();

    }

}
