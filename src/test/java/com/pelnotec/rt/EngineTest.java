/*
 * Tests sFlow counter decoding from end to end. It builds version 5 datagrams byte by byte,
 * decodes them at chosen times, then checks query answers, agent summaries and error counters. The
 * first test sends two datagrams 10 s apart so that rates have two readings to compare. The second
 * checks that a truncated datagram and an unknown version are counted separately. Decoder state is
 * shared across tests, so each test uses its own agent address and the counters are compared
 * before and after.
 */
package com.pelnotec.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelnotec.rt.Records.AgentAddress;
import com.pelnotec.rt.Records.AgentId;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * sFlow v5 datagrams built by hand go through SflowCounterDecoder.parseHeader and decodeDatagram.
 */
class EngineTest {

    private static final InetAddress SOURCE = InetAddress.getLoopbackAddress();

    private static ByteBuffer datagram(int version, byte[] agent, int sequenceNo, int uptime, byte[]... samples) {
        ByteBuffer b = ByteBuffer.allocate(2048);
        // Header fields: version, agent address type 1 (IPv4) and its four bytes, sub-agent id 0,
        // datagram sequence number, uptime in ms and sample count. Each sample is then tagged with
        // type 2, a counter sample, followed by its byte length.
        b.putInt(version).putInt(1).put(agent).putInt(0).putInt(sequenceNo).putInt(uptime).putInt(samples.length);
        for(byte[] s : samples) b.putInt(2).putInt(s.length).put(s);
        // flip makes the written bytes readable from the start.
        return b.flip();
    }

    // counter sample (format 2): sequence number, source id, records as (format, length, body)
    private static byte[] counterSample(int sequenceNo, int sourceId, int[] formats, byte[]... records) {
        ByteBuffer b = ByteBuffer.allocate(1024);
        b.putInt(sequenceNo).putInt(sourceId).putInt(records.length);
        for(int i = 0; i < records.length; i++) b.putInt(formats[i]).putInt(records[i].length).put(records[i]);
        // Only the bytes written are kept, so the length the caller writes before the sample
        // matches its body.
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    // generic interface counters (format 1, 88 bytes), interface up/up, full duplex
    private static byte[] ifCounters(int ifIndex, long speed, long inOctets, long outOctets) {
        ByteBuffer b = ByteBuffer.allocate(88);
        // Writes ifIndex, ifType 6 and speed in bit/s. Direction 1 means full duplex, and status 3
        // sets both the admin and the operational up bits.
        b.putInt(ifIndex).putInt(6).putLong(speed).putInt(1).putInt(3);
        // Input octets, then six 32-bit counters (packets by kind, discards, errors, unknown
        // protocols), all 0.
        b.putLong(inOctets).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        // Output octets, then six more 32-bit counters, the last being promiscuous mode. 4+4+8+4+4
        // plus 2*(8+24) makes the 88 bytes.
        b.putLong(outOctets).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        return b.array();
    }

    // host cpu (format 2003, 68 bytes): loads, processes, cpus, speed, uptime, then the cpu times in ms
    private static byte[] hostCpu(int user, int system, int idle) {
        ByteBuffer b = ByteBuffer.allocate(68);
        // Loads 0.5, 0.25 and 0.125, then running and total processes, cpu count, cpu speed and
        // uptime.
        b.putFloat(0.5f).putFloat(0.25f).putFloat(0.125f).putInt(1).putInt(100).putInt(4).putInt(2000).putInt(3600);
        // Cpu user, nice, system and idle, then wait, interrupt and soft-interrupt times and the
        // interrupt and context switch counts. All are 0 except the three given.
        b.putInt(user).putInt(0).putInt(system).putInt(idle).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        return b.array();
    }

    private static void decode(ByteBuffer buf, long now) {
        Datagram d = SflowCounterDecoder.parseHeader(buf, SOURCE);
        assertNotNull(d);
        // now is passed in, so the test controls the time between readings.
        SflowCounterDecoder.decodeDatagram(d, buf, now);
    }

    private static Object value(List<Map<String,Object>> result, int i) {
        return result.get(i).get("metricValue");
    }

    private static double number(List<Map<String,Object>> result, int i) {
        return ((Number) value(result, i)).doubleValue();
    }

    @Test
    void countersAndAgentSummary() throws Exception {
        byte[] agent = {10, 0, 0, 1};
        int[] ifFormat = {1};
        int[] hostFormat = {2003};
        long t1 = SflowCounterDecoder.nowMillis();
        // t0 is exactly 10 s before t1, so rates divide by 10000 ms.
        long t0 = t1 - 10000;
        // interface 3 on a 1 Mbit/s link; host data source 2.1
        decode(datagram(5, agent, 1, 1000,
                counterSample(1, 3, ifFormat, ifCounters(3, 1000000, 1000, 500)),
                counterSample(1, 0x02000001, hostFormat, hostCpu(100, 100, 800))), t0);
        // 10 s later: 125000 more bytes in, cpu user +300, system +100, idle +600; datagrams 2 and 3 lost
        decode(datagram(5, agent, 4, 11000,
                counterSample(2, 3, ifFormat, ifCounters(3, 1000000, 126000, 500)),
                counterSample(2, 0x02000001, hostFormat, hostCpu(400, 200, 1400))), t1);

        // Query names are dataSource.metric. Source id 3 is data source 3, and 0x02000001 (type 2,
        // index 1) is 2.1; answers come back in query order.
        List<Map<String,Object>> result = SflowCounterDecoder.queryMetrics("10.0.0.1",
                "3.ifinoctets,3.ifinutilization,3.ifoperstatus,2.1.cpu_user,2.1.cpu_utilization,2.1.load_one", null);
        // 125000 more octets in 10 s is 12500 bytes per second.
        assertEquals(12500.0, number(result, 0), 1e-9);
        // 12500 bytes/s is 100000 bit/s, which is 10% of the 1000000 bit/s link.
        assertEquals(10.0, number(result, 1), 1e-9);
        assertEquals("up", value(result, 2));
        // Of the 1000 ms of cpu time between readings (300 user, 100 system, 600 idle), user took
        // 300, or 30%.
        assertEquals(30.0, number(result, 3), 1e-9);
        // User plus system, 400 of 1000, gives 40%.
        assertEquals(40.0, number(result, 4), 1e-9);
        // load_one is a gauge and keeps the last reading, 0.5.
        assertEquals(0.5, number(result, 5), 1e-9);
        // The answer names the data source that supplied the value.
        assertEquals("3", result.get(0).get("dataSource"));

        AgentAddress address = AgentId.parse("10.0.0.1");
        Map<String,Object> summary = SflowCounterDecoder.summarizeAgents(Set.of(address)).get(address.toString());
        // Two datagrams came in. Sequence numbers 1 and then 4 mean datagrams 2 and 3 were lost.
        assertEquals(2L, summary.get("sFlowDatagramsReceived"));
        assertEquals(2, summary.get("sFlowDatagramsLost"));
        // Uptime from the latest datagram.
        assertEquals(11000L, summary.get("uptime"));
        assertEquals(2, summary.get("sFlowCounterDatasources"));
        // Two samples in each of the two datagrams.
        assertEquals(4L, summary.get("sFlowCounterSamples"));
        // The address the datagrams arrived from, here SOURCE.
        assertEquals(List.of("127.0.0.1"), summary.get("sFlowDatagramSource"));
    }

    @Test
    void truncatedDatagramIsParseErrorAndUnknownVersionUnsupported() {
        byte[] agent = {10, 0, 0, 2};
        ByteBuffer whole = datagram(5, agent, 1, 1000,
                counterSample(1, 3, new int[]{1}, ifCounters(3, 1000000, 1000, 500)));
        // duplicate shares the bytes but has its own limit, so only the view loses its last 20
        // bytes, which lie inside the interface record.
        ByteBuffer cut = whole.duplicate().limit(whole.limit() - 20);
        // These counters are global and may already be non-zero, so only the increase is checked.
        long errors = SflowCounterDecoder.getParseErrorCount();
        // The header is intact, so parseHeader still succeeds and the error comes from the cut
        // sample.
        decode(cut, SflowCounterDecoder.nowMillis());
        assertEquals(errors + 1, SflowCounterDecoder.getParseErrorCount());

        long unsupported = SflowCounterDecoder.getUnsupportedVersionCount();
        // A version 3 header is rejected before any decoding, so parseHeader returns null.
        assertNull(SflowCounterDecoder.parseHeader(datagram(3, agent, 2, 2000), SOURCE));
        assertEquals(unsupported + 1, SflowCounterDecoder.getUnsupportedVersionCount());
        // The unsupported version is not also counted as a parse error.
        assertEquals(errors + 1, SflowCounterDecoder.getParseErrorCount());
    }
}
