/*
 * Re-encodes samples and flow records and sends them over UDP to other collectors. Counter samples
 * are forwarded as raw bytes cut from the agent's datagram, and flow samples are rebuilt from
 * decoded field values into sampled Ethernet, IPv4 and IPv6 records. Both kinds go through
 * sendSflow, which adds the datagram header with a sequence number kept per destination. Flow
 * records are packed into IPFIX messages that repeat the template in each message, use a template
 * ID fixed per definition name and carry a record sequence kept per collector. All output leaves
 * through send, which shares one lazily opened channel.
 */
package com.pelnotec.rt;

import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.IpV4Address;
import com.pelnotec.rt.Records.Ipv6Address;
import com.pelnotec.rt.Records.MacAddress;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Sends samples on to other collectors over UDP: a flow sample or a counter sample as an sFlow
 * version 5 datagram (one sample per datagram), and completed flow records as IPFIX (RFC 7011).
 */
public final class SampleSender {
    private static final Logger LOG = Logger.getLogger("com.pelnotec.rt.sender");

    /**
     * Fixed when the class loads; the uptime field of each datagram is measured from this point.
     */
    private static final long START = SflowCounterDecoder.nowMillis();
    /**
     * Upper bound on an IPFIX message, used to work out how many records fit in one datagram.
     */
    private static final int MAX_DATAGRAM = 1400;

    // sFlow v5 structure tags
    private static final int FLOW_SAMPLE = 1;
    private static final int COUNTER_SAMPLE = 2;
    private static final int COUNTER_SAMPLE_EXPANDED = 4;
    private static final int SAMPLED_ETHERNET = 2;
    private static final int SAMPLED_IPV4 = 3;
    private static final int SAMPLED_IPV6 = 4;

    // IPFIX
    private static final int IPFIX_VERSION = 10;
    private static final int TEMPLATE_SET = 2;

    /**
     * Next sFlow datagram sequence number for each destination; only sendSflow advances it.
     */
    private static final Map<InetSocketAddress,AtomicInteger> sflowSequence = new ConcurrentHashMap<>();
    /**
     * Number of IPFIX data records sent so far to each collector, used as each message's sequence
     * number.
     */
    private static final Map<InetSocketAddress,AtomicLong> ipfixSequence = new ConcurrentHashMap<>();
    /**
     * Template ID for each flow definition name, assigned once from 256 upward and kept for the
     * rest of the process, so a collector sees the same ID for a definition every time.
     */
    private static final Map<String,Integer> templateIds = new ConcurrentHashMap<>();
    private static final AtomicInteger nextTemplateId = new AtomicInteger(256);

    private static DatagramChannel channel;

    private SampleSender() { }

    /**
     * Synchronized so that the lazy open and every send share one channel. A failed send is logged
     * at FINE and dropped, and the channel stays open for later sends.
     */
    private static synchronized void send(ByteBuffer buf, InetSocketAddress address) {
        try {
            if (channel == null) {
                channel = DatagramChannel.open();
            }
            channel.send(buf, address);
        } catch (IOException e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "send to {0} failed, {1}", new Object[]{address, e.toString()});
            }
        }
    }

    /**
     * Wraps one sample (format tag and body) in an sFlow v5 datagram from the agent.
     */
    private static void sendSflow(InetSocketAddress address, AgentAddress agent, int subAgentId, int format, ByteBuffer body) {
        byte[] addr = agent.getAddress();
        // Room for the header words, the agent address and the sample body; flip later sets the
        // limit to what was written.
        ByteBuffer buf = ByteBuffer.allocate(36 + addr.length + body.remaining());
        // The counter is per destination, so each collector sees its own gapless sequence from 1.
        int seq = sflowSequence.computeIfAbsent(address, a -> new AtomicInteger()).incrementAndGet();
        buf.putInt(5);
        // sFlow address type: 2 for a 16-byte IPv6 agent address, 1 otherwise.
        buf.putInt(addr.length == 16 ? 2 : 1);
        buf.put(addr);
        buf.putInt(subAgentId);
        buf.putInt(seq);
        // Milliseconds since START, and the int cast keeps only the low 32 bits, so the value
        // wraps on a long-running process.
        buf.putInt((int) (SflowCounterDecoder.nowMillis() - START));
        // Always one sample per datagram.
        buf.putInt(1);
        buf.putInt(format);
        buf.putInt(body.remaining());
        buf.put(body);
        buf.flip();
        send(buf, address);
    }

    /**
     * Sends a counter sample as the agent sent it: the bytes of encodedSample from offset
     * sampleStart (the sample's sequence number) to its position (the end of the decoded sample),
     * as an expanded counter sample when expanded is set.
     */
    static void sendSample(InetSocketAddress address, ByteBuffer encodedSample, int sampleStart, AgentAddress agent, int subAgentId,
            AgentState agentState, String dataSource, CounterSampler sampler, boolean expanded, long sampleTime) {
        // The duplicate shares content but has its own position and limit, so cutting out the
        // sample leaves the caller's buffer where it was.
        ByteBuffer body = encodedSample.duplicate();
        // Limit is set before position, so position is never placed past the limit while the range
        // is set.
        body.limit(encodedSample.position());
        body.position(sampleStart);
        sendSflow(address, agent, subAgentId, expanded ? COUNTER_SAMPLE_EXPANDED : COUNTER_SAMPLE, body);
    }

    private static int intField(FlowKeyStore sink, String name) {
        // Fields may hold numbers or decoded text; anything else, or a missing field, gives 0.
        Object v = sink.get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String) {
            try {
                // ifindex values are decimal, tcpflags and iptos binary strings
                String s = (String) v;
                // tcpflags and every name starting with "ip" are parsed as base-2 strings, so
                // "00010010" becomes 18; other names are parsed as decimal longs and cut to int.
                // Text that does not parse gives 0.
                return name.equals("tcpflags") || name.startsWith("ip") ? Integer.parseInt(s, 2) : (int) Long.parseLong(s);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    private static int portField(FlowKeyStore sink, String dir) {
        // Prefers the TCP port and falls back to the UDP port; 0 when neither is set.
        int port = intField(sink, "tcp" + dir + "port");
        return port != 0 ? port : intField(sink, "udp" + dir + "port");
    }

    private static void putMac(ByteBuffer buf, Object mac) {
        // A missing or non-MAC value writes six zero bytes, and the two trailing zero bytes pad
        // each MAC to a 4-byte boundary.
        buf.put(mac instanceof MacAddress ? ((MacAddress) mac).getAddress() : new byte[6]);
        buf.putShort((short) 0);
    }

    /**
     * Encodes a decoded flow sample as an sFlow v5 flow sample with the sampled Ethernet,
     * IPv4 and IPv6 records its fields allow, and sends it.
     */
    static void sendFlow(InetSocketAddress address, FlowKeyStore sink) {
        Object macSrc = sink.get("macsource");
        Object macDst = sink.get("macdestination");
        Object ipSrc = sink.get("ipsource");
        Object ipDst = sink.get("ipdestination");
        Object ip6Src = sink.get("ip6source");
        Object ip6Dst = sink.get("ip6destination");
        int length = intField(sink, "bytes");
        // The sampling rate falls back to 1, and is at least 1, when there is no rate source.
        int rate = sink.esr != null ? Math.max(1, (int) sink.esr.getRate()) : 1;
        int input = intField(sink, "inputifindex");
        int output = intField(sink, "outputifindex");

        ByteBuffer body = ByteBuffer.allocate(256);
        // Reads the destination's counter without advancing it and uses the next value, which is
        // the number sendSflow then gives the datagram.
        int seq = sflowSequence.computeIfAbsent(address, a -> new AtomicInteger()).get() + 1;
        body.putInt(seq);
        body.putInt(input);
        body.putInt(rate);
        // Sample pool estimated as sequence number times rate.
        body.putInt(seq * rate);
        body.putInt(0);
        body.putInt(input);
        body.putInt(output);
        // The record count is not known until the optional records are written, so a zero is
        // written here and overwritten at the end.
        int countPos = body.position();
        body.putInt(0);
        int records = 0;
        if (macSrc != null || macDst != null) {
            // Record length 24: frame length 4, two MACs of 6 plus 2 padding each, and the
            // Ethernet type 4.
            body.putInt(SAMPLED_ETHERNET).putInt(24);
            body.putInt(length);
            putMac(body, macSrc);
            putMac(body, macDst);
            body.putInt(intField(sink, "ethernetprotocol"));
            records++;
        }
        if (ipSrc instanceof IpV4Address && ipDst instanceof IpV4Address) {
            // Record length 32: eight 4-byte fields, including the two addresses. Both addresses
            // must be IPv4 for the record to be written.
            body.putInt(SAMPLED_IPV4).putInt(32);
            body.putInt(length);
            body.putInt(intField(sink, "ipprotocol"));
            body.put(((IpV4Address) ipSrc).getAddress());
            body.put(((IpV4Address) ipDst).getAddress());
            body.putInt(portField(sink, "source"));
            body.putInt(portField(sink, "destination"));
            body.putInt(intField(sink, "tcpflags"));
            body.putInt(intField(sink, "iptos"));
            records++;
        }
        if (ip6Src instanceof Ipv6Address && ip6Dst instanceof Ipv6Address) {
            // Record length 56: six 4-byte fields plus two 16-byte addresses. Together with the
            // 32-byte header and the other records, everything fits well within the 256 bytes
            // allocated.
            body.putInt(SAMPLED_IPV6).putInt(56);
            body.putInt(length);
            body.putInt(intField(sink, "ip6nexthdr"));
            body.put(((Ipv6Address) ip6Src).getAddress());
            body.put(((Ipv6Address) ip6Dst).getAddress());
            body.putInt(portField(sink, "source"));
            body.putInt(portField(sink, "destination"));
            body.putInt(intField(sink, "tcpflags"));
            body.putInt(intField(sink, "ip6tos"));
            records++;
        }
        // The absolute put writes the real count without moving the position that flip uses.
        body.putInt(countPos, records);
        body.flip();
        sendSflow(address, sink.agent, sink.sourceIndex, FLOW_SAMPLE, body);
    }

    // IPFIX information elements (RFC 7012 / IANA) for the plain flow keys: {id, length}
    private static int[] element(String key) {
        switch (key) {
            case "ipsource": return new int[]{8, 4};
            case "ipdestination": return new int[]{12, 4};
            case "ip6source": return new int[]{27, 16};
            case "ip6destination": return new int[]{28, 16};
            case "ipprotocol": return new int[]{4, 1};
            case "ipttl": return new int[]{192, 1};
            case "tcpsourceport":
            case "udpsourceport": return new int[]{7, 2};
            case "tcpdestinationport":
            case "udpdestinationport": return new int[]{11, 2};
            case "macsource": return new int[]{56, 6};
            case "macdestination": return new int[]{80, 6};
            case "vlan": return new int[]{58, 2};
            case "inputifindex": return new int[]{10, 4};
            case "outputifindex": return new int[]{14, 4};
            case "ethernetprotocol": return new int[]{256, 2};
            default: return null;
        }
    }

    private static void putKey(ByteBuffer buf, int[] ie, String value) {
        byte[] bytes = null;
        try {
            // The field length picks the parser: 16 bytes for IPv6, 6 for MAC, and 4 only for the
            // two IPv4 address elements. Text that fails to parse writes zeros of the field's
            // length, so the record keeps its fixed size.
            switch (ie[1]) {
                case 16: bytes = new Ipv6Address(value).getAddress(); break;
                case 6: bytes = new MacAddress(value).getAddress(); break;
                case 4:
                    if (ie[0] == 8 || ie[0] == 12) {
                        bytes = new IpV4Address(value).getAddress();
                    }
                    break;
                default:
            }
        } catch (Exception e) {
            bytes = new byte[ie[1]];
        }
        if (bytes != null) {
            buf.put(bytes);
            return;
        }
        // Every other field, such as ports, ifindex, VLAN and protocol, is decimal text written as
        // its low ie[1] bytes, big-endian: "443" in a 2-byte field gives 0x01 0xBB. Non-decimal
        // text gives 0.
        long n;
        try {
            n = Long.parseLong(value);
        } catch (NumberFormatException e) {
            n = 0;
        }
        for (int i = ie[1] - 1; i >= 0; i--) {
            buf.put((byte) (n >>> (8 * i)));
        }
    }

    /**
     * Exports the completed records of a flow definition as IPFIX to its ipfixCollectors: a
     * template (flowStartMilliseconds, flowEndMilliseconds, the definition's plain keys that
     * have an IPFIX element, and octetDeltaCount or packetDeltaCount when the value is bytes or
     * frames) followed by the records, in messages that fit one UDP datagram.
     */
    static void exportFlows(FlowRegistry definition, List<FlowRecord> records) {
        if (definition.ipfixCollectors.isEmpty() || records.isEmpty()) {
            return;
        }
        // IDs start at 256, the first value IPFIX allows for a template.
        int templateId = templateIds.computeIfAbsent(definition.name, n -> nextTemplateId.getAndIncrement());
        List<int[]> fields = new ArrayList<>();
        List<Integer> keyIndex = new ArrayList<>();
        // The first two fields are the record's start and end times, 8 bytes each, so a record is
        // always at least 16 bytes long and the division below never divides by zero.
        fields.add(new int[]{152, 8});
        fields.add(new int[]{153, 8});
        for (int i = 0; i < definition.keys.length; i++) {
            int[] ie = element(definition.keys[i]);
            if (ie != null) {
                fields.add(ie);
                keyIndex.add(i);
            }
        }
        int[] valueIe = "bytes".equals(definition.value) ? new int[]{1, 8}
                : "frames".equals(definition.value) ? new int[]{2, 8} : null;
        if (valueIe != null) {
            fields.add(valueIe);
        }
        int recordLength = 0;
        for (int[] f : fields) {
            recordLength += f[1];
        }
        // Template set header 4, template record header 4, and 4 bytes per field specifier.
        int templateSetLength = 8 + 4 * fields.size();
        // Space left after the 16-byte message header, the template set and the 4-byte data set
        // header. With keys ipsource and ipdestination and value bytes there are 5 fields, the
        // record is 32 bytes and the template set 28, so (1400-16-28-4)/32 = 42 records fit in
        // each message.
        int perMessage = Math.max(1, (MAX_DATAGRAM - 16 - templateSetLength - 4) / recordLength);
        // Quoting makes the delimiter a literal string, so characters such as '|' are not read as
        // regex syntax.
        Pattern split = Pattern.compile(Pattern.quote(definition.delimiter));

        for (InetSocketAddress collector : definition.ipfixCollectors) {
            AtomicLong sequence = ipfixSequence.computeIfAbsent(collector, c -> new AtomicLong());
            // Each message repeats the template, so a collector can decode any message without
            // having received earlier ones.
            for (int from = 0; from < records.size(); from += perMessage) {
                List<FlowRecord> chunk = records.subList(from, Math.min(records.size(), from + perMessage));
                int length = 16 + templateSetLength + 4 + chunk.size() * recordLength;
                ByteBuffer buf = ByteBuffer.allocate(length);
                buf.putShort((short) IPFIX_VERSION);
                buf.putShort((short) length);
                buf.putInt((int) (System.currentTimeMillis() / 1000L));
                // The sequence number counts data records already sent to this collector, not
                // messages.
                buf.putInt((int) sequence.getAndAdd(chunk.size()));
                // Observation domain 0.
                buf.putInt(0);
                buf.putShort((short) TEMPLATE_SET);
                buf.putShort((short) templateSetLength);
                buf.putShort((short) templateId);
                buf.putShort((short) fields.size());
                for (int[] f : fields) {
                    buf.putShort((short) f[0]);
                    buf.putShort((short) f[1]);
                }
                buf.putShort((short) templateId);
                buf.putShort((short) (4 + chunk.size() * recordLength));
                for (FlowRecord record : chunk) {
                    // The -1 limit keeps empty trailing keys so later keys keep their index; a key
                    // past the end is written as an empty string, which produces zeros.
                    String[] keys = split.split(record.flowKeys(), -1);
                    buf.putLong(record.start());
                    buf.putLong(record.end());
                    // Key fields start after the two timestamp fields, in the same order as
                    // keyIndex.
                    int f = 2;
                    for (int i : keyIndex) {
                        putKey(buf, fields.get(f++), i < keys.length ? keys[i] : "");
                    }
                    if (valueIe != null) {
                        // The value is a double, rounded to the nearest whole count.
                        buf.putLong(Math.round(record.value()));
                    }
                }
                buf.flip();
                send(buf, collector);
            }
        }
    }
}
